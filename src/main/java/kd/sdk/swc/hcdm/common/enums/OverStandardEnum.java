package kd.sdk.swc.hcdm.common.enums;

/**
 * Where an amount lies against its standard range (codes of the combo overstandardtype).
 */
public enum OverStandardEnum {

    WITHIN_LIMIT("0", new EnumName("未超标准", "OverStandardEnum_0")),
    BELOW_LIMIT("1", new EnumName("低于下限", "OverStandardEnum_1")),
    UPPER_LIMIT("2", new EnumName("高于上限", "OverStandardEnum_2"));

    private final String code;

    private final EnumName i18nName;

    OverStandardEnum(String code, EnumName i18nName) {
        this.code = code;
        this.i18nName = i18nName;
    }

    public String getCode() {
        return code;
    }

    public EnumName getI18nName() {
        return i18nName;
    }
}
