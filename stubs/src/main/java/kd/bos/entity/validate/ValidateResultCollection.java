/*
 * Stand-in for the host platform's results of an operation's validators, written from its callers
 * in this project: one result per validator that reported an error so far.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        validateErrors.add(result);
    }

    /** Primary keys of the rows with an error or a fatal error. */
    public Set<Object> getErrorPkIds() {
        Set<Object> pkIds = new LinkedHashSet<>();
        for (ValidateResult result : validateErrors) {
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                if (!ErrorLevel.Warning.name().equals(info.getErrorLevel())) {
                    pkIds.add(info.getPkValue());
                }
            }
        }
        return pkIds;
    }

    public boolean isSuccess() {
        return validateErrors.isEmpty();
    }
}
