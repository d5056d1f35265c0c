/*
 * Blocks updates to confirmation info for records whose feedback status is confirmed or refused,
 * with a fatal message for each such record. Any other status, including null, passes.
 */
package kd.swc.hcdm.opplugin.validator.decadjconfirm;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;

/**
 * 更新定调薪确认信息校验器，确认状态为已确认或已放弃时，不能更新信息。
 */
public class UpdateConfirmInfoValidator extends AbstractValidator {
    @Override
    public void validate(){
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // The status is compared to the enum codes with the code on the left of equals, so a
            // null status fails both rules and raises no exception.
            String confirmStatus = data.getString("confirmstatus");
            String fileNumber = data.getString("adjfile.number");
            String empnumber = data.getString("employee.empnumber");
            String name = data.getString("employee.name");
            // The two statuses exclude each other, so a blocked record gets exactly one message.
            if(AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(confirmStatus)){
                String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪确认状态为“已确认”，不能更新定调薪确认信息。",
                        "UpdateConfirmInfoValidator_0", "swc-hcdm-opplugin");
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber));
            }
            if(AdjConfirmFeedbackStatus.REFUSED.getCode().equals(confirmStatus)){
                String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪确认状态为“已放弃”，不能修改定调薪确认信息。",
                        "UpdateConfirmInfoValidator_1", "swc-hcdm-opplugin");
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber));
            }
        }
    }
}
