/*
 * Builds the rule tree for a salary standard's common operation. The required-values rule forms
 * the root level and the range-order rule a child level, so ValidatorAdapter runs the range check
 * only after the required check reports no errors.
 */
package kd.swc.hcdm.business.domain.salarystandard;

import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.StdBaseEntity;
import kd.swc.hcdm.business.domain.salarystandard.validator.StdRangeOrderValidator;
import kd.swc.hcdm.business.domain.salarystandard.validator.StdRequiredValidator;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateContext;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidatorTree;

/**
 * Builds the trees of salary standard rules.
 */
public final class StdValidatorHelper {

    /**
     * Static use only; no instances are made.
     */
    private StdValidatorHelper() {
    }

    /** Required values first; the ranges are checked once they are there. */
    public static ValidatorTree getValidatorTreeForCommonOp(ValidateContext<SalaryStandardEntryData> context, StdBaseEntity base) {
        // Each call builds a fresh tree, so a caller may add levels to it freely.
        return new ValidatorTree().add(new StdRequiredValidator(base))
            .addChild(new ValidatorTree().add(new StdRangeOrderValidator()));
    }
}
