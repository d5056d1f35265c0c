/*
 * Decides which salary confirmation records may be sent a reminder again, adding fatal errors to
 * those that may not. A record without a confirmation template gets only that one error. A record
 * whose send count has reached the limit from AdjApprovalApplicationService likewise gets only
 * that error. Otherwise its send status and its confirmation type or feedback status are checked
 * independently, so one record can collect two errors. The limit is fetched once per validate call
 * and shared by all records.
 */
package kd.swc.hcdm.opplugin.validator.decadjconfirm;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmConfirmType;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmSendStatus;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;

public class RepeatSendConfirmValidator extends AbstractValidator {

    /**
     * Created through DomainFactory in the constructor; used here only to read the reminder send
     * limit.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService;

    public RepeatSendConfirmValidator() {
        adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Read before the loop so every record in the batch is compared with the same limit.
        int smsSendNumLimit = adjApprovalApplicationService.getSmsSendNumLimit();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String confirmStatus = data.getString("confirmstatus");
            String confirmType = data.getString("confirmtype");
            String sendStatus = data.getString("sendstatus");
            String fileNumber = data.getString("adjfile.number");
            String empNumber = data.getString("employee.empnumber");
            String name = data.getString("employee.name");
            // For example, with a limit of 3 a record whose sendnum is 3 is stopped by the limit
            // check, while one at 2 goes on to the status checks.
            int sendNum = data.getInt("sendnum");
            // 定调薪确认模板
            if (null == data.getDynamicObject("confirmtpl")) {
                //不能给定调薪确认状态为“无定调薪确认模板”的档案定薪确认发送状态进行催办
                String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）无定调薪确认模板，请选择对应模板。", "RepeatSendConfirmValidator_0", "swc-hcdm-opplugin", new Object[0]);
                // A missing template short-circuits every other check, including the send limit.
                addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empNumber));
            } else if (sendNum >= smsSendNumLimit) {
                //不能给已达催办最大次数的档案发送定调薪信息
                String errorMsg = ResManager.loadKDString("“档案编号（{0}）：{1}（{2}）的短信催办次数已达上限，无法继续催办。", "RepeatSendConfirmValidator_4", "swc-hcdm-opplugin", new Object[0]);
                addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empNumber));
            } else {
                // 定调薪确认发送状态
                if (AdjConfirmSendStatus.NOT_SENT.getCode().equals(sendStatus)) {
                    //未发送的不能进行催办
                    String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪确认发送状态为“未发送”，不能进行催办。", "RepeatSendConfirmValidator_1", "swc-hcdm-opplugin", new Object[0]);
                    // Raised for a not-sent status; a revoked status raises the next error
                    // instead, and any other send status passes this check.
                    addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empNumber));
                } else if (AdjConfirmSendStatus.SENT_REVOKE.getCode().equals(sendStatus)) {
                    //已撤回的不能进行催办
                    String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪确认发送状态为“已撤回”，不能进行催办。", "RepeatSendConfirmValidator_6", "swc-hcdm-opplugin", new Object[0]);
                    addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empNumber));
                }
                // 定调薪确认类型
                if (AdjConfirmConfirmType.OFF_LINE.getCode().equals(confirmType)) {
                    //不能对已线下确认的进行催办
                    String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪确认发送状态为“线下确认”，不能进行催办。", "RepeatSendConfirmValidator_2", "swc-hcdm-opplugin", new Object[0]);
                    // This second chain runs whatever the send-status result was; offline type is
                    // tested first, so an offline record that is also confirmed gets only this
                    // error.
                    addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empNumber));
                } else if (AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(confirmStatus)) {
                    //定薪确认状态为“已确认”状态时，不能进行催办
                    String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪确认状态为“已确认”，不能进行催办。", "RepeatSendConfirmValidator_3", "swc-hcdm-opplugin", new Object[0]);
                    // Reached only when the type is not offline; confirmed and refused feedback
                    // statuses each block the reminder.
                    addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empNumber));
                } else if (AdjConfirmFeedbackStatus.REFUSED.getCode().equals(confirmStatus)) {
                    //定薪确认状态为“已放弃”状态时，不能进行催办
                    String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪确认状态为“已放弃”，不能进行催办。", "RepeatSendConfirmValidator_5", "swc-hcdm-opplugin", new Object[0]);
                    addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empNumber));
                }
            }
        }
    }
}
