/*
 * Codes that choose whether person data is fetched by assignment or by adjustment file.
 */
package kd.swc.hcdm.common.applybill.enums;

/**
 * 取人员信息的依据：按任职或按定调薪档案
 */
public enum FetchDataPersonBillParamsEnum {
    PARAM_ASSIGN("assign"),
    PARAM_ADJFILE("adjfile");

    private final String code;

    FetchDataPersonBillParamsEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
