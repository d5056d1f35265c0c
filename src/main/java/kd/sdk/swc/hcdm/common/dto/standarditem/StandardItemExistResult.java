/*
 * Answers one StandardItemExistParam and echoes its two ids as boxed Longs; stdScmExist is also
 * false when the version or its salary scheme was not found.
 */
package kd.sdk.swc.hcdm.common.dto.standarditem;

/**
 * 定调薪项目是否在档案版本的薪酬体系中（且应用范围包含所查范围）
 */
public class StandardItemExistResult {

    private final Long adjFileVId;

    private final Long standardItemId;

    private final boolean stdScmExist;

    public StandardItemExistResult(Long adjFileVId, Long standardItemId, boolean stdScmExist) {
        this.adjFileVId = adjFileVId;
        this.standardItemId = standardItemId;
        this.stdScmExist = stdScmExist;
    }

    public Long getAdjFileVId() {
        return adjFileVId;
    }

    public Long getStandardItemId() {
        return standardItemId;
    }

    public boolean isStdScmExist() {
        return stdScmExist;
    }
}
