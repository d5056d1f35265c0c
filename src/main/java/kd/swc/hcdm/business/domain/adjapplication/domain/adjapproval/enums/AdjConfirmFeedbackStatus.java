/*
 * Feedback status codes on a confirmation: "0" for not yet confirmed, "1" for confirmed and "2"
 * for refused.
 */
package kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums;

/**
 * 定调薪确认状态
 */
public enum AdjConfirmFeedbackStatus {

    NOT_CONFIRM("0"),
    CONFIRMED("1"),
    REFUSED("2");

    private final String code;

    AdjConfirmFeedbackStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
