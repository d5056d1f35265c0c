/*
 * Value type codes for filter conditions in the salary adjustment fetch configuration, each with a
 * localized description.
 */
package kd.swc.hcdm.common.applybill.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 定调薪单取数配置过滤条件比较值类型
 */
public enum DecAdjConditionValueTypeEnum {

    TYPE_DECADJCONFIRM("2", "定调薪单取数配置字段", "DecAdjConditionValueTypeEnum_1");

    private final String code;

    private final String desc;

    private final String resKey;

    DecAdjConditionValueTypeEnum(String code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        // Looks the text up on each call through resKey rather than keeping it from construction.
        return ResManager.loadKDString(desc, resKey, "swc-hcdm-business");
    }
}
