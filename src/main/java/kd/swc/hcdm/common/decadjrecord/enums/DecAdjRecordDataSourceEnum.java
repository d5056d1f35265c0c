/*
 * Codes for where a salary adjustment record came from, stored in its datasource field.
 */
package kd.swc.hcdm.common.decadjrecord.enums;

/**
 * 定调薪记录数据来源，定调薪记录 datasource 的取值
 */
public enum DecAdjRecordDataSourceEnum {
    ADD_NEW("1"),
    INIT("2"),
    REVISION("3"),
    PAYROLL_DATA_PREPARE("4");

    private final String code;

    DecAdjRecordDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
