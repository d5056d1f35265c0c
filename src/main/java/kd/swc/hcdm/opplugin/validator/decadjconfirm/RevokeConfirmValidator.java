/*
 * Rejects revoking the sending of salary confirmation records whose state does not allow it,
 * adding fatal errors per record. Two independent checks run on each record: one on the send
 * status, then one on offline confirmation and feedback status. A single record may therefore
 * receive two errors. Values are read straight from the loaded data entity and nothing is queried.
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
import kd.swc.hsbp.common.util.SWCStringUtils;

public class RevokeConfirmValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String confirmStatus = data.getString("confirmstatus");
            String confirmType = data.getString("confirmtype");
            String sendStatus = data.getString("sendstatus");
            String fileNumber = data.getString("adjfile.number");
            String empnumber = data.getString("employee.empnumber");
            String name = data.getString("employee.name");
            // An empty send status is treated the same as not sent, so a record with no status yet
            // also gets the not-sent error.
            if (AdjConfirmSendStatus.NOT_SENT.getCode().equals(sendStatus) || SWCStringUtils.isEmpty(sendStatus)) {
                //未发送状态不能进行撤回
                String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪确认发送状态为“未发送”，不能进行撤回。", "RevokeConfirmValidator_0", "swc-hcdm-opplugin", new Object[0]);
                addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber));
            } else if (AdjConfirmSendStatus.SENT_REVOKE.getCode().equals(sendStatus)) {
                //已撤回状态不能进行再次撤回
                String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪确认发送状态为“已撤回”，不能进行撤回。", "RevokeConfirmValidator_4", "swc-hcdm-opplugin", new Object[0]);
                // A revoked send status cannot be revoked again; any other status passes this
                // first check.
                addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber));
            }
            // Offline is detected from either the send status or the confirmation type, so either
            // field alone triggers the error; when it does, the confirmed and refused checks below
            // are skipped.
            if (AdjConfirmSendStatus.HAS_SENT_OFF_LINE.getCode().equals(sendStatus) || AdjConfirmConfirmType.OFF_LINE.getCode().equals(confirmType)) {
                //线下确认状态不能进行撤回
                String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪确认发送状态为“线下确认”，不能进行撤回。", "RevokeConfirmValidator_1", "swc-hcdm-opplugin", new Object[0]);
                addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber));
            } else if (AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(confirmStatus)) {
                //定薪确认状态为“已确认”状态时，不能进行撤回
                String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪确认状态为“已确认”，不能进行撤回。", "RevokeConfirmValidator_2", "swc-hcdm-opplugin", new Object[0]);
                // For example, a sent online record already confirmed passes the first check and
                // gets only this error, while an unsent confirmed record gets both the not-sent
                // error and this one.
                addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber));
            } else if (AdjConfirmFeedbackStatus.REFUSED.getCode().equals(confirmStatus)) {
                //定薪确认状态为“已放弃”状态时，不能进行撤回
                String errorMsg = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的定调薪确认状态为“已放弃”，不能进行撤回。", "RevokeConfirmValidator_3", "swc-hcdm-opplugin", new Object[0]);
                addFatalErrorMessage(dataEntity, MessageFormat.format(errorMsg, fileNumber, name, empnumber));
            }
        }
    }
}
