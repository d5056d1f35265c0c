/*
 * Immutable outcome of refreshing one bill: whether it succeeded, whether anything changed, and a
 * message. The refresh service sets a message only on failure and leaves change false in that
 * case.
 */
package kd.swc.hcdm.business.domain.canddecapprbill.refresh.entity;

/**
 * 申请单刷新结果
 */
public class RefreshResult {

    private final boolean success;

    private final boolean change;

    private final String message;

    public RefreshResult(boolean success, boolean change, String message) {
        this.success = success;
        this.change = change;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isChange() {
        return change;
    }

    public String getMessage() {
        return message;
    }
}
