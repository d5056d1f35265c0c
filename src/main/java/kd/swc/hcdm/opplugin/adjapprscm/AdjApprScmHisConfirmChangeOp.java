/*
 * Handles the confirm-change operation on adjustment approval scheme history.
 * AdjApprScmHisConfirmChangeValidator checks the records, and the coefficient tab's id is loaded
 * so it is available during the operation.
 */
package kd.swc.hcdm.opplugin.adjapprscm;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hcdm.opplugin.validator.adjapprscm.AdjApprScmHisConfirmChangeValidator;

/**
 * @Description 调整审批方案操作插件
 */
public class AdjApprScmHisConfirmChangeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // 添加系数页签属性ID
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("coefficienttab.id");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new AdjApprScmHisConfirmChangeValidator());
    }
}
