/*
 * Stand-in for the host platform's validation context, written from its callers in this project:
 * shared by the validators of one operation, it gives the results of the validators run before.
 */
package kd.bos.entity.validate;

public class ValidateContext {

    private final ValidateResultCollection validateResults;

    public ValidateContext(ValidateResultCollection validateResults) {
        this.validateResults = validateResults;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
