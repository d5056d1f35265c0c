/*
 * Maps the attribution type codes "1" and "2" to constants and back.
 */
package kd.sdk.swc.hcdm.common.enums;

/**
 * 定调薪归属类型，调薪原因 attributiontype 的取值
 */
public enum AdjAttributionTypeEnum {
    DECATTRTYPE("1"),
    ADJATTRTYPE("2");

    private final String code;

    AdjAttributionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Searches the two constants in turn; an unknown or null code returns null, so callers must
     * check the result.
     */
    public static AdjAttributionTypeEnum getByCode(String code) {
        for (AdjAttributionTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
