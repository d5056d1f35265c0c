/*
 * Stand-in for the host platform's operation error, written from its callers in this project: the
 * row's primary key, the message and its level (FatalError, Error or Warning).
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private final Object pkValue;

    private final String message;

    private final String errorLevel;

    public OperateErrorInfo(Object pkValue, String message, String errorLevel) {
        this.pkValue = pkValue;
        this.message = message;
        this.errorLevel = errorLevel;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getErrorLevel() {
        return errorLevel;
    }
}
