/*
 * Pairs each way of matching a scheme item with its stored code, "1" or "2".
 */
package kd.sdk.swc.hcdm.common.enums;

/**
 * 薪酬体系定调薪项目的匹配方式
 */
public enum StdScmMatchTypeEnum {

    CONTRAST_PROP_MATCH("1"),
    STANDARD_DATA_MATCH("2");

    private final String code;

    StdScmMatchTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
