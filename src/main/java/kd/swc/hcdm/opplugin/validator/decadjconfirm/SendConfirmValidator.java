/*
 * Checks decision adjustment confirmation records before they are sent, adding fatal error
 * messages for records that cannot be sent. Each record is checked on its own. A missing
 * confirmation template ends that record's checks. Otherwise its send status, feedback status and
 * confirm type are compared against enum codes, and every matching rule adds its own message.
 */
package kd.swc.hcdm.opplugin.validator.decadjconfirm;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmConfirmType;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmSendStatus;

public class SendConfirmValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String confirmStatus = data.getString("confirmstatus");
            String confirmType = data.getString("confirmtype");
            String sendStatus = data.getString("sendstatus");
            String fileNumber = data.getString("adjfile.number");
            String empnumber = data.getString("employee.empnumber");
            String name = data.getString("employee.name");
            // Without a template the status rules are skipped by continue, so this record gets
            // only this one message.
            if(data.getDynamicObject("confirmtpl") == null){
                String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）无定调薪确认模板，请选择对应模板。",
                        "SendConfirmValidator_0", "swc-hcdm-opplugin");
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber));
                continue;
            }
            // The three sent-status rules are separate ifs, but each needs a different feedback
            // status, so at most one of them fires. A sent record whose feedback status matches
            // none of the three passes these checks.
            if(AdjConfirmSendStatus.HAS_SENT.getCode().equals(sendStatus) && AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode().equals(confirmStatus)){
                String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪发送状态为已发送，不能进行发送。",
                        "SendConfirmValidator_1", "swc-hcdm-opplugin");
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber));
            }
            if(AdjConfirmSendStatus.HAS_SENT.getCode().equals(sendStatus) && AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(confirmStatus)){
                String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪发送状态为已发送，且确认状态为已确认，不能进行发送。",
                        "SendConfirmValidator_2", "swc-hcdm-opplugin");
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber));
            }
            if(AdjConfirmSendStatus.HAS_SENT.getCode().equals(sendStatus) && AdjConfirmFeedbackStatus.REFUSED.getCode().equals(confirmStatus)){
                String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪发送状态为已发送，且确认状态为已放弃，不能进行发送。",
                        "SendConfirmValidator_4", "swc-hcdm-opplugin");
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber));
            }
            // This rule does not look at send status, so an offline record that has been sent and
            // confirmed gets both this message and the sent-and-confirmed one.
            if(AdjConfirmConfirmType.OFF_LINE.getCode().equals(confirmType) && AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(confirmStatus)){
                String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪发送状态为线下确认，且定调薪确认状态为已确认，不能进行发送。",
                        "SendConfirmValidator_3", "swc-hcdm-opplugin");
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber));
            }
        }
    }
}
