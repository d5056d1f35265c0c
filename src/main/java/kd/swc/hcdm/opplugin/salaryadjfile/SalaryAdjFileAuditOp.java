/*
 * Plug-in for the audit operation on salary adjustment file bills. It loads a wide field set and
 * registers four validators: certificate, work relation, status and effective date. Before the
 * transaction it sets filestatus to "C" both on the operation's entities and on the stored
 * hcdm_adjfileinfo rows with the same ids. When the transaction ends it recomputes person
 * certificates. Afterwards it chooses the success message by operation key, so it can also serve
 * an operation key other than audit.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileAuditStatusValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileBsedValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileCertValidator;
import kd.swc.hcdm.opplugin.validator.salaryadjfile.AdjFileEmpposorgrelValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬定调薪服务模块：薪酬定薪档案单据的审核
 */
public final class SalaryAdjFileAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validators and later hooks read these fields from the loaded entities; employee.id
        // feeds the certificate recalculation, and id selects the stored rows updated before the
        // transaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bsled");
        fieldKeys.add("boid");
        fieldKeys.add("id");
        fieldKeys.add("bsed");
        fieldKeys.add("status");
        fieldKeys.add("filestatus");
        fieldKeys.add("salarystructure.id");
        fieldKeys.add("employee.id");
        fieldKeys.add("name");
        fieldKeys.add("empposorgrel");
        // 工作关系
        fieldKeys.add("empposorgrel.id");
        // 薪酬标准
        fieldKeys.add("stdscm.id");
        // 档案生效日期
        fieldKeys.add("stdscm.firstbsed");
        fieldKeys.add("org.id");
        // 服务国家
        fieldKeys.add("country.id");
        // 人员编号
        fieldKeys.add("employee.empnumber");

        // 调薪取值字段,默认:任职经历的组织、职位、职务、职级、岗位
        fieldKeys.add("assignment");
        fieldKeys.add("adminorg");
        fieldKeys.add("job");
        fieldKeys.add("position");
        fieldKeys.add("employee.isdeleted");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 检查档案数据合法性校验器
        args.addValidator(new AdjFileCertValidator());
        // 校验工作关系
        args.addValidator(new AdjFileEmpposorgrelValidator());
        // 状态校验
        args.addValidator(new AdjFileAuditStatusValidator());
        // 生效日期校验
        args.addValidator(new AdjFileBsedValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Sets the status on the entities this operation itself will save.
            dataEntity.set("filestatus", "C");
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        // Collects the ids and reloads the same rows from hcdm_adjfileinfo with only filestatus
        // and id. The stored copies then get "C" through a separate save made in this hook.
        Set<Long> adjFileIdSet = Arrays.stream(args.getDataEntities()).map(object -> object.getLong("id")).collect(Collectors.toSet());
        QFilter idFilter = new QFilter("id", "in", adjFileIdSet);
        DynamicObject[] dyObjs = serviceHelper.load("filestatus,id", new QFilter[]{idFilter});
        for (DynamicObject dynamicObject : dyObjs) {
            dynamicObject.set("filestatus", "C");
        }
        serviceHelper.save(dyObjs);
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // One employee id per row, duplicates kept, passed to the certificate recalculation.
        List<Long> pIds = Arrays.stream(args.getDataEntities()).map(dy-> dy.getLong("employee.id")).collect(Collectors.toList());
        AdjFileCertCommonHelper.calPersonCertByEmployeeId(pIds);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // The default is the effect-success text, and only the operation key "audit" replaces it
        // with the audit-success text. Under any other key bound to this plug-in the user sees the
        // effect message.
        String preMsg = ResManager.loadKDString("生效成功。", "SalaryAdjFileEffectOp_1",
                "swc-hcdm-opplugin", new Object[0]);
        if (SWCStringUtils.equals(args.getOperationKey(), "audit")){
            preMsg = ResManager.loadKDString("审核成功。", "SalaryAdjFileEffectOp_2",
                    "swc-hcdm-opplugin", new Object[0]);
        }
        this.getOperationResult().setMessage(preMsg);
        this.getOperationResult().setShowMessage(true);
    }

}
