/*
 * Immutable pair of an adjustment file version id and a standard item id, one question for
 * HcdmCommonSpiServiceImpl.standardItemCheck.
 */
package kd.sdk.swc.hcdm.common.dto.standarditem;

/**
 * 定调薪项目是否在档案版本的薪酬体系中：档案版本与定调薪项目
 */
public class StandardItemExistParam {

    private final long adjFileVId;

    private final long standardItemId;

    public StandardItemExistParam(long adjFileVId, long standardItemId) {
        this.adjFileVId = adjFileVId;
        this.standardItemId = standardItemId;
    }

    public long getAdjFileVId() {
        return adjFileVId;
    }

    public long getStandardItemId() {
        return standardItemId;
    }
}
