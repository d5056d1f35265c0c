/*
 * Refreshes confirmation-letter information by hand from the list. The field list loads the
 * template, message template, content, button selection and status fields, and
 * UpdateConfirmInfoValidator is registered. Before the transaction, the entities are passed to the
 * one-argument updateAdjConfirmDataByTpl, which merges the letter text from the template. No
 * template id or update flag is read from the options, unlike ModifyConfirmTplOp.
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
import kd.swc.hcdm.opplugin.validator.decadjconfirm.UpdateConfirmInfoValidator;

/**
 * 列表手工更新通知信息
 */
public final class UpdateConfirmInfoOp extends AbstractOperationServicePlugIn {

    /**
     * Domain service obtained from DomainFactory, shared with the other confirmation-letter
     * operations.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("employee");
        fieldKeys.add("adjfile");
        fieldKeys.add("content");
        fieldKeys.add("buttonselect");
        fieldKeys.add("confirmtpl");
        fieldKeys.add("confirmstatus");
        fieldKeys.add("msgtpl");
        fieldKeys.add("sendstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new UpdateConfirmInfoValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // The entities are passed straight to the service, and no save follows in this plugin.
        DynamicObject[] dataEntities = args.getDataEntities();
        // 根据调薪函模板合并得到确认函文案
        adjApprovalApplicationService.updateAdjConfirmDataByTpl(dataEntities);
    }

}
