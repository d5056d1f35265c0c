/*
 * Lets the current operation run only when both the data status and the file status of a salary
 * adjustment file equal "B". Every other record gets a fatal error naming the operation.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p>
 * 数据状态与档案状态均为已提交时才允许执行当前操作
 * </p>
 */
public class AdjFileAuditStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        String cannotModifyTpl = ResManager.loadKDString("数据状态必须为已提交才能{0}。",
                "AdjFileAuditStatusValidator_0", "swc-hcdm-opplugin", new Object[0]);
        String operationName = this.getOperationName();

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject fileDy = dataEntity.getDataEntity();
            String status = fileDy.getString("status");
            String fileStatus = fileDy.getString("filestatus");
            // Either field being null or holding any other code fails the record. Both conditions
            // are checked, but a failing record still gets only one message.
            if (!"B".equals(status)
                    || !"B".equals(fileStatus)
            ) {
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(cannotModifyTpl, operationName));
            }
        }
    }
}
