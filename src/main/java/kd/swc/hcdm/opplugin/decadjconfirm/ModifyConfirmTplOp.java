/*
 * Changes the letter template used by a batch of salary-adjustment confirmation records.
 * onPreparePropertys makes sure the employee, content, template, status and reason fields are on
 * the entities, and ModifyConfirmTplValidator is registered for the operation. Before the
 * transaction starts, the new template id and an update flag are read from the operation options
 * and passed with the entities to AdjApprovalApplicationService.updateAdjConfirmDataByTpl.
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
import kd.swc.hcdm.opplugin.validator.decadjconfirm.ModifyConfirmTplValidator;

/**
 * 变更调薪函模板的后台操作插件
 */
public final class ModifyConfirmTplOp extends AbstractOperationServicePlugIn {

    /**
     * Domain service obtained once per plugin instance from DomainFactory and used by the
     * transaction hook below.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("employee");
        fieldKeys.add("content");
        fieldKeys.add("buttonselect");
        fieldKeys.add("adjfile");
        fieldKeys.add("confirmtpl");
        fieldKeys.add("confirmstatus");
        fieldKeys.add("msgtpl");
        fieldKeys.add("salaryadjrsn");
        fieldKeys.add("sendstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new ModifyConfirmTplValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();

        // 变更函模板
        String tplId = this.operateOption.getVariableValue("tplId","0");
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing
        // option or any other text gives false.
        String isUpdate = this.operateOption.getVariableValue("isUpdate","false");
        // A missing tplId option falls back to "0", so the service receives template id 0; a value
        // that is not a number makes Long.parseLong throw NumberFormatException before the service
        // is called.
        adjApprovalApplicationService.updateAdjConfirmDataByTpl(dataEntities, Long.parseLong(tplId), Boolean.parseBoolean(isUpdate));
    }

}
