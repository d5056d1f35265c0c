/*
 * Status codes of adjustment files, with localized display names looked up by code.
 */
package kd.swc.hcdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 定调薪档案状态
 */
public enum AdjFileStatusEnum {

    /**
     * "A" is the only status that AdjFileDeleteValidator lets through for deletion.
     */
    STORAGE("A", "暂存", "AdjFileStatusEnum_0"),
    SUBMIT("B", "已提交", "AdjFileStatusEnum_1"),
    AUDIT("C", "已审核", "AdjFileStatusEnum_2"),
    EXPIRED("D", "已失效", "AdjFileStatusEnum_3");

    private final String code;

    private final String name;

    private final String resKey;

    AdjFileStatusEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * Scans all values in order. An unknown or null code returns null, and "C" yields AUDIT's
     * localized text.
     */
    public static String getDisplayNameByCode(String code) {
        for (AdjFileStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.name, value.resKey, "swc-hcdm-business");
            }
        }
        return null;
    }
}
