/*
 * A node of the rule tree: the rules that run together on one level, plus child levels that
 * ValidatorAdapter visits only when every rule here passes.
 */
package kd.swc.hcdm.business.domain.salarystandard.validator.bean;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hcdm.business.domain.salarystandard.validator.IStdValidator;

/**
 * Rules of one level, and the levels that run only when all of them pass.
 */
public class ValidatorTree {

    private final List<IStdValidator> validators = new ArrayList<>(4);

    private final List<ValidatorTree> children = new ArrayList<>(4);

    /**
     * Both adders return this, so a tree can be built in one chained expression.
     */
    public ValidatorTree add(IStdValidator validator) {
        validators.add(validator);
        return this;
    }

    public ValidatorTree addChild(ValidatorTree child) {
        children.add(child);
        return this;
    }

    public List<IStdValidator> getValidators() {
        return validators;
    }

    public List<ValidatorTree> getChildren() {
        return children;
    }
}
