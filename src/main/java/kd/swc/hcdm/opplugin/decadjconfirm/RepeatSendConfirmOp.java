/*
 * Sends the salary-adjustment confirmation letter again for records that were already sent. The
 * field list brings in the send-tracking fields (last send time, send count, expiry), the template
 * fields and the business bill id. RepeatSendConfirmValidator is registered for the operation.
 * Before the transaction, the entities go to AdjApprovalApplicationService.sendAdjConfirmMsg with
 * the resend flag set to true.
 */
package kd.swc.hcdm.opplugin.decadjconfirm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.opplugin.validator.decadjconfirm.RepeatSendConfirmValidator;

/**
 * 重复发送函操作
 */
public final class RepeatSendConfirmOp extends AbstractOperationServicePlugIn {

    /**
     * Same domain service that SendConfirmOp uses, obtained from DomainFactory.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

    /**
     * 重设属性，加入重复发送函所需的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("confirmstatus");
        fieldKeys.add("sendstatus");
        fieldKeys.add("id");
        fieldKeys.add("employee");
        fieldKeys.add("bizbillid");
        fieldKeys.add("lastsendtime");
        fieldKeys.add("sendnum");
        fieldKeys.add("expirytime");
        fieldKeys.add("sendnum");
        fieldKeys.add("adjfile");
        fieldKeys.add("confirmtpl");
        fieldKeys.add("confirmtype");
        fieldKeys.add("msgtpl");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new RepeatSendConfirmValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // The true argument marks this call as a resend; SendConfirmOp makes the same call with
        // false. No save and no content copy follow the call in this plugin.
        DynamicObject[] dataEntities = args.getDataEntities();

        // 重复发送函
        adjApprovalApplicationService.sendAdjConfirmMsg(dataEntities, true);
    }
}
