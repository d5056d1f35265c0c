/*
 * Stand-in for the host platform's operation result, written from its callers in this project: the
 * success flag, the primary keys that went through, every message of the rows and the validators'
 * results.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success;

    private String message;

    private boolean showMessage;

    private int billCount;

    private List<Object> successPkIds = new ArrayList<>();

    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorOrValidateInfo.add(errorInfo);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Takes in another operation's messages, successes and validator results; failed if it failed. */
    public void mergeOperateResult(OperationResult other) {
        if (other == null) {
            return;
        }
        allErrorOrValidateInfo.addAll(other.allErrorOrValidateInfo);
        successPkIds.addAll(other.successPkIds);
        other.validateResult.getValidateErrors().forEach(validateResult::addValidateError);
        success = success && other.success;
        if (message == null) {
            message = other.message;
        }
    }
}
