package kd.swc.hcdm.business.domain.adjapprbill.enums;

/**
 * How an amount outside its standard range is handled (codes of the combo excesscontrol).
 */
public enum ExcessControlEnum {

    /** May exceed: the user is warned or asked to confirm. */
    CAN_EXCCONTROL("1"),
    /** May not exceed: the line is refused. */
    CANNOT_EXCCONTROL("2");

    private final String code;

    ExcessControlEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
