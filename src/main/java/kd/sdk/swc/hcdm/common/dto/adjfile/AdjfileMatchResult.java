/*
 * Pairs a matched file version with the message to show when none matched; CommonHcdmBizHelper
 * always fills exactly one of the two with a non-null value.
 */
package kd.sdk.swc.hcdm.common.dto.adjfile;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调薪档案版本匹配结果；未匹配到版本时 adjfileVersion 为空并给出提示
 */
public class AdjfileMatchResult {

    private DynamicObject adjfileVersion;

    private String adjFileNotFoundMsg;

    public AdjfileMatchResult(DynamicObject adjfileVersion, String adjFileNotFoundMsg) {
        this.adjfileVersion = adjfileVersion;
        this.adjFileNotFoundMsg = adjFileNotFoundMsg;
    }

    public DynamicObject getAdjfileVersion() {
        return adjfileVersion;
    }

    public String getAdjFileNotFoundMsg() {
        return adjFileNotFoundMsg;
    }
}
