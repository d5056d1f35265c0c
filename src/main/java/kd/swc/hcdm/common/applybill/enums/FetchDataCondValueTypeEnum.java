/*
 * Value type codes for fetch filter conditions; getCode gives the stored string.
 */
package kd.swc.hcdm.common.applybill.enums;

/**
 * 取数过滤条件比较值类型
 */
public enum FetchDataCondValueTypeEnum {

    TYPE_PERSON("2");

    private final String code;

    FetchDataCondValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
