/*
 * Codes of salary adjustment fetch scenarios; the codes skip values, so match them by code and
 * never by ordinal.
 */
package kd.swc.hcdm.common.applybill.enums;

/**
 * 定调薪取数场景
 */
public enum FetchDataTypeEnum {
    DECADJ_FETCHDATA_TYPE("1"),
    HIS_DEC_ADJ_DATA_TYPE("6"),
    PAY_DEC_ADJ_DATA_TYPE("7");

    private final String code;

    FetchDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
