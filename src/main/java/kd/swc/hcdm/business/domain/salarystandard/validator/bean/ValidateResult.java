package kd.swc.hcdm.business.domain.salarystandard.validator.bean;

import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

/**
 * The result of one salary standard rule: its errors, reported at the rule's level.
 */
public class ValidateResult {

    private final List<String> errorList;

    private final ErrorLevel level;

    public ValidateResult(List<String> errorList, ErrorLevel level) {
        this.errorList = errorList;
        this.level = level;
    }

    public boolean isSuccess() {
        return errorList.isEmpty();
    }

    public List<String> getErrorList() {
        return errorList;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
