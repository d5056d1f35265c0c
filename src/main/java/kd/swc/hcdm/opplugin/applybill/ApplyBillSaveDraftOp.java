/*
 * Saves a salary-adjustment application bill as a draft. It loads the header counters,
 * organisation, standard, reasons and entry reasons, fills each entry's default reason, and adds
 * an amount-field limit validator. Before the transaction it sets each bill's draft flag and
 * recomputes its head count, so both values are saved with the bill.
 */
package kd.swc.hcdm.opplugin.applybill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillCommonHelper;
import kd.swc.hcdm.opplugin.validator.applybill.ApplyBillAmountFieldLimitValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 调薪申请单保存草稿
 */
public final class ApplyBillSaveDraftOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys are added to the framework's own list; "isdraft" and "totalperson" are listed
        // because they are written later, and "applybillent.entsalaryadjrsn" because the
        // default-reason fill uses it.
        List<String> fieldKeys = e.getFieldKeys();
        // 单据编号，本次调薪人数，薪资总额调幅金额，实际调幅金额,已保存草稿标识
        fieldKeys.add("billno");
        fieldKeys.add("totalperson");
        fieldKeys.add("amount");
        fieldKeys.add("actualamount");
        fieldKeys.add("isdraft");
        // 组织
        fieldKeys.add("org");
        // 调薪标准
        fieldKeys.add("stditem");

        // 调薪原因
        fieldKeys.add("salaryadjrsn");
        // 调薪原因归因类型
        fieldKeys.add("salaryadjrsn.attributiontype");
        // 调薪明细
        fieldKeys.add("applybillent");
        // 调薪档案
        fieldKeys.add("applybillent.adjfile");

        // 单据体上的调薪原因
        fieldKeys.add("applybillent.entsalaryadjrsn");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        // A null or empty bill array skips the default-reason fill but still adds the validator.
        if (entities != null && entities.length > 0) {
            // 补全明细行默认调薪原因
            for (DynamicObject entity : entities) {
                // Filled before the validator is added, so validation sees the defaulted entry
                // reasons.
                ApplyBillCommonHelper.fillEntryDefaultSalaryAdjRsn(entity);
            }
        }
        // 金额字段校验
        e.addValidator(new ApplyBillAmountFieldLimitValidator(null));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs before the save transaction, so the values set here are the ones stored.
        DynamicObject[] dataEntities = e.getDataEntities();
        // 调薪申请单已保存草稿
        for (DynamicObject dataEntity : dataEntities) {
            // 是否已保存草稿：
            dataEntity.set("isdraft", Boolean.TRUE);
            // 本次调薪人数
            dataEntity.set("totalperson", ApplyBillCommonHelper.calTotalPerson(dataEntity));
        }
    }
}
