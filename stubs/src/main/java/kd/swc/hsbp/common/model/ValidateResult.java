/*
 * Stand-in for a base module's check result, written from its callers in this project: whether the
 * check passed, and its data (the message when it failed).
 */
package kd.swc.hsbp.common.model;

public class ValidateResult<T> {

    private final boolean success;

    private final T data;

    public ValidateResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
