/*
 * Contract for one salary standard rule, which ValidatorAdapter runs over a shared context.
 */
package kd.swc.hcdm.business.domain.salarystandard.validator;

import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateContext;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateResult;

/**
 * A rule of a salary standard.
 */
public interface IStdValidator {

    /**
     * An empty error list in the result counts as passing.
     */
    ValidateResult validate(ValidateContext<SalaryStandardEntryData> context);
}
