/*
 * Stand-in for the host platform's validator base, written from its callers in this project. The
 * operation service hands it the rows, and reads back the messages; an error or a fatal error drops
 * the row from the rest of the operation.
 */
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    protected String entityKey;

    private String operateKey;

    private OperateOption option;

    private List<ExtendedDataEntity> falseDataEntities;

    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    /** Called by the operation service before validate(); the list of failed rows is shared by all validators. */
    public void initialize(String entityKey, String operateKey, OperateOption option,
        ExtendedDataEntity[] dataEntities, List<ExtendedDataEntity> falseDataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.falseDataEntities = falseDataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public List<ExtendedDataEntity> getFalseDataEntities() {
        return falseDataEntities;
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.getAllErrorInfo().add(new OperateErrorInfo(dataEntity.getBillPkId(), message, "FatalError"));
        if (!falseDataEntities.contains(dataEntity)) {
            falseDataEntities.add(dataEntity);
        }
    }
}
