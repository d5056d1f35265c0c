/*
 * Stand-in for the host platform's operation error, written from its callers in this project: the
 * row's primary key, the message and its level (FatalError, Error or Warning).
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private Object pkValue;

    private String message;

    private String errorLevel;

    public OperateErrorInfo() {
    }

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

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }
}
