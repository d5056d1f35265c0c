/*
 * Submits salary adjustment files. First it asks the platform to load the extra fields that its
 * two validators and later steps read. It then registers the employee-position-org relation check
 * and the effective-date check. Inside the operation transaction it marks each file that passed as
 * submitted, and afterwards it replaces the operation message with a localized success text. The
 * order comes from the operation lifecycle: properties are prepared, validators run, and only
 * entities that pass reach the status change.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileBsedValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileEmpposorgrelValidator;

/**
 * 调薪档案提交操作插件
 */
public final class SalaryAdjFileSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * 重写以下方法以补充所需字段值
     * 参照orm单据定义的实体字段，将某些需要额外补充的字段放入集合中，会在调用操作的时候提前查询相关字段
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Keys are appended to the platform's own list, so a field left out here is not loaded on
        // the entities; nested keys such as stdscm.firstbsed also pull fields of the referenced
        // data.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bsled");
        fieldKeys.add("boid");
        fieldKeys.add("bsed");
        fieldKeys.add("status");
        fieldKeys.add("filestatus");
        fieldKeys.add("employee.id");
        fieldKeys.add("number");
        fieldKeys.add("empposorgrel");
        fieldKeys.add("empposorgrel.id");
        fieldKeys.add("stdscm.id");
        fieldKeys.add("stdscm.firstbsed");
        fieldKeys.add("employee.empnumber");
        fieldKeys.add("employee.isdeleted");
    }

    /**
     * 添加提交操作的校验器
     */
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new AdjFileEmpposorgrelValidator());
        e.addValidator(new AdjFileBsedValidator());
    }

    /**
     * This runs before the data is written in the transaction, so the new filestatus is saved
     * together with the operation; the separate status field is left untouched.
     */
    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        for (final DynamicObject billObj : e.getDataEntities()) {
            // B-已提交
            billObj.set("filestatus", "B");
        }
    }

    /**
     * 调薪档案提交成功的提示信息
     */
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        final String preMsg = ResManager.loadKDString("提交成功。", "SalaryAdjFileSubmitOp_0", "swc-hcdm-opplugin", new Object[0]);
        this.getOperationResult().setMessage(preMsg);
    }

}
