/*
 * One immutable matching request: a scheme row's standard is taken only when the scheme version,
 * structure and item ids all equal that row's.
 */
package kd.sdk.swc.hcdm.common.dto.stdscm;

import java.io.Serializable;

/**
 * 薪酬体系项目匹配参数：体系版本、薪酬结构与定调薪项目
 */
public class StdScmItemEntityParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Names this request's entry in the result; requests sharing a key overwrite each other, and a
     * key with no match is absent.
     */
    private final String key;

    private final long stdScmVId;

    private final long salaryStructureId;

    private final long itemId;

    public StdScmItemEntityParam(String key, long stdScmVId, long salaryStructureId, long itemId) {
        this.key = key;
        this.stdScmVId = stdScmVId;
        this.salaryStructureId = salaryStructureId;
        this.itemId = itemId;
    }

    public String getKey() {
        return key;
    }

    public long getStdScmVId() {
        return stdScmVId;
    }

    public long getSalaryStructureId() {
        return salaryStructureId;
    }

    public long getItemId() {
        return itemId;
    }
}
