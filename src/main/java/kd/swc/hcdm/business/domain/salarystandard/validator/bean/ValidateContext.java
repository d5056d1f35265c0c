package kd.swc.hcdm.business.domain.salarystandard.validator.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The data under validation and the results of the rules run on it.
 */
public class ValidateContext<T> {

    private final T data;

    private final List<ValidateResult> results = new ArrayList<>(16);

    public ValidateContext(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public List<ValidateResult> getResults() {
        return results;
    }
}
