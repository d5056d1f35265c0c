/*
 * Confirmation method codes. Only offline confirmation is defined, stored as "1".
 */
package kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums;

/**
 * 定调薪确认方式
 */
public enum AdjConfirmConfirmType {

    OFF_LINE("1");

    private final String code;

    AdjConfirmConfirmType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
