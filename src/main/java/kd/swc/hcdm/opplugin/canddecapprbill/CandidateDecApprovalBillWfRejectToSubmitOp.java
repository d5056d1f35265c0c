/*
 * Lists the fields that an operation on candidate decision approval bills needs. Once the
 * operation's transaction ends, it sets billstatus to G on every entity it handled and stores
 * it. The field list holds header data such as stdscmvid, plus the entry columns for salary
 * standards, amounts and excess control.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 *  Description：驳回为至提交状态
 *
 */
public final class CandidateDecApprovalBillWfRejectToSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Only these fields are loaded onto the entities that endOperationTransaction later
        // receives.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("country");
        fieldKeys.add("salaryadjrsn");
        fieldKeys.add("billstatus");
        fieldKeys.add("salarystructure");
        fieldKeys.add("stdscmvid");
        fieldKeys.add("adminorg");
        fieldKeys.add("empgroup");
        fieldKeys.add("deceffectdate");
        fieldKeys.add("candidate");
        fieldKeys.add("onbrdinfo");
        fieldKeys.add("empname");
        fieldKeys.add("empnumber");
        fieldKeys.add("adjfile");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("entryentity.frequency");
        fieldKeys.add("entryentity.startdate");
        // 现状：薪酬标准名称
        fieldKeys.add("entryentity.standarditem");
        // 现状:薪酬标准数值
        fieldKeys.add("entryentity.salarystdv");
        fieldKeys.add("entryentity.matchtype");
        fieldKeys.add("entryentity.currency");
        // 现状：金额
        fieldKeys.add("entryentity.amount");
        fieldKeys.add("entryentity.issend");
        fieldKeys.add("entryentity.salarygrade");
        fieldKeys.add("entryentity.salaryrank");
        fieldKeys.add("entryentity.overstandardtype");
        // 现状：占中位值比例
        fieldKeys.add("entryentity.salarypercent");
        fieldKeys.add("entryentity.salaryseeprate");
        fieldKeys.add("entryentity.graderankrange");
        // 现状:超标管控
        fieldKeys.add("entryentity.excesscontrol");
        fieldKeys.add("isdraft");
        fieldKeys.add("assignment");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
		DynamicObject[] dataEntities = args.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			// Every entity gets G whatever its current status, and an empty array changes nothing.
			dataEntity.set("billstatus", "G");
		}
		new SWCDataServiceHelper("hcdm_canddecapprbill").update(dataEntities);
	}

}
