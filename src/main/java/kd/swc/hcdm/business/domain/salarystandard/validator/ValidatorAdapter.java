package kd.swc.hcdm.business.domain.salarystandard.validator;

import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateContext;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateResult;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidatorTree;

/**
 * Runs a tree of salary standard rules on a context, level by level, and puts each rule's result
 * into the context; a level whose rules fail stops the levels under it.
 */
public final class ValidatorAdapter {

    private final ValidateContext<SalaryStandardEntryData> context;

    private final ValidatorTree tree;

    private ValidatorAdapter(ValidateContext<SalaryStandardEntryData> context, ValidatorTree tree) {
        this.context = context;
        this.tree = tree;
    }

    public static ValidatorAdapter build(ValidateContext<SalaryStandardEntryData> context, ValidatorTree tree) {
        return new ValidatorAdapter(context, tree);
    }

    public void validate() {
        run(tree);
    }

    private void run(ValidatorTree level) {
        boolean passed = true;
        for (IStdValidator validator : level.getValidators()) {
            ValidateResult result = validator.validate(context);
            context.getResults().add(result);
            passed &= result.isSuccess();
        }
        if (passed) {
            level.getChildren().forEach(this::run);
        }
    }
}
