/*
 * Stand-in for the host platform's result of one validator, written from its callers in this
 * project: every message the validator added, warnings included.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** True when a message is an error or a fatal error, not only a warning. */
    public boolean hasError() {
        return allErrorInfo.stream().anyMatch(info -> !ErrorLevel.Warning.name().equals(info.getErrorLevel()));
    }
}
