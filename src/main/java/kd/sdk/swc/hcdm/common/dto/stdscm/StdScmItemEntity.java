/*
 * Serializable holder of the salary standard table version id that matchStdScmItemEntity matched
 * for one key; that id is never 0 there.
 */
package kd.sdk.swc.hcdm.common.dto.stdscm;

import java.io.Serializable;

/**
 * 薪酬体系项目匹配结果：匹配到的薪酬标准表版本
 */
public class StdScmItemEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long stdTableVid;

    public StdScmItemEntity(Long stdTableVid) {
        this.stdTableVid = stdTableVid;
    }

    public Long getStdTableVid() {
        return stdTableVid;
    }
}
