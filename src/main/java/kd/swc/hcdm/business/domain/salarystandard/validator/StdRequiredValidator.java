/*
 * Checks a salary standard's header and dimensions for required values and folds every missing one
 * into a single error message.
 */
package kd.swc.hcdm.business.domain.salarystandard.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.StdBaseEntity;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateContext;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateResult;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;

/**
 * A salary standard needs a currency, a frequency, at least one item and at least one grade.
 */
public class StdRequiredValidator implements IStdValidator {

    /**
     * Header entity that supplies the currency and frequency ids; the entry data comes from the
     * context instead.
     */
    private final StdBaseEntity base;

    public StdRequiredValidator(StdBaseEntity base) {
        this.base = base;
    }

    @Override
    public ValidateResult validate(ValidateContext<SalaryStandardEntryData> context) {
        SalaryStandardEntryData data = context.getData();
        List<String> missing = new ArrayList<>(4);
        // An id of 0 counts as not chosen, both here and for frequency.
        if (base.getCurrencyId() == 0L) {
            missing.add(ResManager.loadKDString("币别", "StdRequiredValidator_0", "swc-hcdm-business"));
        }
        if (base.getFrequencyId() == 0L) {
            missing.add(ResManager.loadKDString("频度", "StdRequiredValidator_1", "swc-hcdm-business"));
        }
        // An empty name map counts as no item; grades below follow the same rule.
        if (data.getItemNames().isEmpty()) {
            missing.add(ResManager.loadKDString("薪酬项目", "StdRequiredValidator_2", "swc-hcdm-business"));
        }
        if (data.getGradeNames().isEmpty()) {
            missing.add(ResManager.loadKDString("薪等", "StdRequiredValidator_3", "swc-hcdm-business"));
        }
        // Labels are joined with "、". Example: missing currency and grade fill
        // COMMON_MUST_INPUT_VALUE with "币别、薪等". When nothing is missing the list is empty, so the
        // result passes and the next tree level runs.
        List<String> errors = missing.isEmpty() ? Collections.emptyList()
            : Collections.singletonList(HCDMErrInfoEnum.COMMON_MUST_INPUT_VALUE.getMsg(String.join("、", missing)));
        return new ValidateResult(errors, ErrorLevel.Error);
    }
}
