/*
 * Revokes sent confirmation letters. RevokeConfirmValidator is registered first. Inside the
 * operation transaction, each record's send status is set to the revoked code and its send count
 * is reduced by one. The whole batch is then saved to hcdm_decadjconfirm. The field list loads
 * sendstatus and sendnum, which the loop reads and writes.
 */
package kd.swc.hcdm.opplugin.decadjconfirm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmSendStatus;
import kd.swc.hcdm.opplugin.validator.decadjconfirm.RevokeConfirmValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 撤销
 */
public final class RevokeConfirmOp extends AbstractOperationServicePlugIn {
    
    /**
     * 重设属性，加入撤销所需的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("confirmstatus");
        fieldKeys.add("sendstatus");
        fieldKeys.add("id");
        fieldKeys.add("employee");
        fieldKeys.add("sendnum");
        fieldKeys.add("expirytime");
        fieldKeys.add("sendnum");
        fieldKeys.add("adjfile");
        fieldKeys.add("confirmtype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new RevokeConfirmValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Worked example: a record with sendnum 2 is saved with 1. A record with sendnum 0 stays
        // at 0 because Math.max floors the result, so the count never goes negative.
        for(DynamicObject dataEntity : e.getDataEntities()){

            // 更新发送状态为已撤销
            dataEntity.set("sendstatus", AdjConfirmSendStatus.SENT_REVOKE.getCode());

            // 发送次数减一，不小于0
            dataEntity.set("sendnum",Math.max(0, dataEntity.getInt("sendnum") - 1));
        }

        // 保存更新后的发送状态和发送次数
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_decadjconfirm");
        // One save call for the whole batch, made after every record has been updated.
        serviceHelper.save(dataEntities);
    }
}
