/*
 * Runs the shared salary-standard validation for each record in the operation. Each record is
 * converted into a SalaryStandardEntryData, and a validator tree for common operations is built
 * from its standard base entity. A ValidatorAdapter runs that tree and stores its results in the
 * shared ValidateContext. Every error from a failed result is then added as an operation message.
 */
package kd.swc.hcdm.opplugin.validator.salarystandard;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.StdValidatorHelper;
import kd.swc.hcdm.business.domain.salarystandard.validator.ValidatorAdapter;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateContext;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidateResult;
import kd.swc.hcdm.business.domain.salarystandard.validator.bean.ValidatorTree;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * salary std common operation validator
 */
public class SalaryStandardCommonValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // The base validation runs first, so its messages come before the salary-standard checks
        // for every record.
        super.validate();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(dataEntity,false);
            ValidateContext<SalaryStandardEntryData> validateContext = new ValidateContext(entryData);
            ValidatorTree validators = StdValidatorHelper.getValidatorTreeForCommonOp(validateContext,entryData.getStdBaseEntity());
            // The context passed to the adapter is the same object read afterwards, so results are
            // only available after validate() returns.
            ValidatorAdapter adapter = ValidatorAdapter.build(validateContext,validators);
            adapter.validate();
            showResult(extendedDataEntity,validateContext.getResults());
        }
    }

    /**
     * Successful results are skipped. Each error string of a failed result becomes one message at
     * that result's level.
     */
    private void showResult(ExtendedDataEntity extendedDataEntity, List<ValidateResult> results) {
        for (ValidateResult result : results){
            if (!result.isSuccess()){
                result.getErrorList().forEach(f -> {
                    addMessage(extendedDataEntity,f,result.getLevel());
                });
            }
        }
    }
}
