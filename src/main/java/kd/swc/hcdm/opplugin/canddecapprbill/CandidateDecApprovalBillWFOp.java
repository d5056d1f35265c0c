/*
 * Prepares, validates and, for the workflow validation key, saves candidate decision approval
 * bills. onPreparePropertys lists the header fields and entry columns that must be loaded on the
 * data entities, because the validators and the save read them. onAddValidators adds a must-input
 * check only when the request comes from a workflow page under the key donothing_wfvalidate, then
 * adds three validators for every key. beforeExecuteOperationTransaction saves the entities for
 * that same key only, so that key gets both the extra required check and a save.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.opplugin.validator.canddecapprbill.CandidateCommonValidator;
import kd.swc.hcdm.opplugin.validator.canddecapprbill.CandidateNormalValidator;
import kd.swc.hcdm.opplugin.validator.common.biz.CalculateInfoValidator;
import kd.swc.hcdm.opplugin.validator.common.biz.MustInputValidator;

public final class CandidateDecApprovalBillWFOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Keys added here join the set of properties loaded for the operation, so any field a
        // validator or the save reads has to appear in this list.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("country");
        fieldKeys.add("salaryadjrsn");
        fieldKeys.add("billstatus");
        fieldKeys.add("isbotp");
        fieldKeys.add("billtype");
        fieldKeys.add("salarystructure");
        // 标准版本
        fieldKeys.add("stdscm");
        // Sub-properties of the referenced stdscm are listed by dotted path in addition to the
        // reference itself.
        fieldKeys.add("stdscm.boid");
        fieldKeys.add("stdscm.firstbsed");
        fieldKeys.add("adminorg");
        // 管理组织
        fieldKeys.add("manageadminorg");
        fieldKeys.add("empgroup");
        fieldKeys.add("deceffectdate");
        fieldKeys.add("candidate");
        fieldKeys.add("onbrdinfo");
        fieldKeys.add("empname");
        fieldKeys.add("empnumber");
        fieldKeys.add("adjfile");
        fieldKeys.add("entrydate");
        // Entry rows carry only the entryentity columns listed below.
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("entryentity.frequency");
        fieldKeys.add("entryentity.startdate");
        fieldKeys.add("entryentity.enddate");
        // 现状：薪酬标准名称
        fieldKeys.add("entryentity.standarditem");
        // 现状:薪酬标准数值
        fieldKeys.add("entryentity.salarystdv");
        fieldKeys.add("entryentity.currency");
        fieldKeys.add("entryentity.matchtype");
        // 现状：金额
        fieldKeys.add("entryentity.amount");
        // 现状PA区间下限值
        fieldKeys.add("entryentity.intervalmin");
        // 现状市场参考值
        fieldKeys.add("entryentity.stdmiddlevalue");
        // 现状PA区间上限值
        fieldKeys.add("entryentity.intervalmax");
        fieldKeys.add("entryentity.issend");
        fieldKeys.add("entryentity.salarygrade");
        fieldKeys.add("entryentity.salaryrank");
        fieldKeys.add("entryentity.isusesalaryrank");
        fieldKeys.add("entryentity.overstandardtype");
        // 现状：占中位值比例
        fieldKeys.add("entryentity.salarypercent");
        fieldKeys.add("entryentity.salaryseeprate");
        // 现状“多标准”下拉值
        fieldKeys.add("entryentity.stdscmv");
        fieldKeys.add("entryentity.stdscmv.boid");
        fieldKeys.add("entryentity.isfromoffer");
        fieldKeys.add("entryentity.graderankrange");
        // 现状:超标管控
        fieldKeys.add("entryentity.excesscontrol");
        fieldKeys.add("isdraft");
        fieldKeys.add("assignment");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // When operateMeta is null the key is null, the equals below is false and the must-input
        // validator is skipped.
        String operationKey = operateMeta != null ? (String) operateMeta.get("key") : null;
        // 工作流提交时，必填控制流程发起人的必填
        if (CommonHcdmBizHelper.isFromWfPage(getOption()) && "donothing_wfvalidate".equals(operationKey)) {
            args.addValidator(new MustInputValidator("2"));
        }
        // These three validators run for every operation key, after the must-input one when it was
        // added.
        args.addValidator(new CandidateCommonValidator());
        args.addValidator(new CandidateNormalValidator());
        args.addValidator(new CalculateInfoValidator(new HashMap<>(0)));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String operationKey = args.getOperationKey();
        // Only this key saves here: the entities are written through SaveServiceHelper before the
        // operation's transaction runs, and every other key saves nothing in this method.
        if ("donothing_wfvalidate".equals(operationKey)) {
            DynamicObject[] dataEntities = args.getDataEntities();
            SaveServiceHelper.save(dataEntities);
        }
    }

}
