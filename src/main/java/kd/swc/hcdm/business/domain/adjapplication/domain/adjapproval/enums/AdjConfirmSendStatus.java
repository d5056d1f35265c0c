/*
 * Send status codes of a confirmation letter. New confirmations start at "0", and sending or
 * reminding sets HAS_SENT ("1").
 */
package kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums;

/**
 * 定调薪确认发送状态
 */
public enum AdjConfirmSendStatus {

    NOT_SENT("0"),
    HAS_SENT("1"),
    SENT_REVOKE("2"),
    HAS_SENT_OFF_LINE("3");

    private final String code;

    AdjConfirmSendStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
