/*
 * Submits salary adjustment application bills. It declares the header and entry fields the submit
 * checks need, including isdraft and the entry isvalidate flags that the save operation writes.
 * Before validation it fills a default adjustment reason on every entry. It then registers the
 * submit validator and the bill name validator. Unlike the save operation, no validation results
 * are shared between validators here.
 */
package kd.swc.hcdm.opplugin.applybill;

import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillCommonHelper;
import kd.swc.hcdm.opplugin.validator.applybill.ApplyBillNameValidator;
import kd.swc.hcdm.opplugin.validator.applybill.ApplyBillSubmitValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @description:调薪申请单提交
 **/
public final class ApplyBillSubmitOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Every property read by the validators or the reason-filling helper must be listed here,
        // or it is not loaded on the data entities.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("bsed");
        fieldKeys.add("salaryadjrsn");
        fieldKeys.add("decadjconfirmtpl");
        fieldKeys.add("msgtpl");
        fieldKeys.add("buttonselect");
        fieldKeys.add("billname");
        fieldKeys.add("billno");
        fieldKeys.add("salaryadjscm");
        fieldKeys.add("auditdate");
        fieldKeys.add("auditstatus");
        fieldKeys.add("creator");
        fieldKeys.add("country");
        // 分录字段
        fieldKeys.add("applybillent");
        fieldKeys.add("salaryadjrsn.attributiontype");
        fieldKeys.add("applybillent.adjfile");
        fieldKeys.add("applybillent.adjfilev");
        fieldKeys.add("applybillent.adjfilev.employee");
        fieldKeys.add("applybillent.adjfilev.empposorgrel");
        fieldKeys.add("applybillent.stdscmv");
        fieldKeys.add("applybillent.amount");
        fieldKeys.add("applybillent.overstandardtype");
        fieldKeys.add("applybillent.salarypercent");
        fieldKeys.add("applybillent.salaryseeprate");
        fieldKeys.add("applybillent.frequency");
        fieldKeys.add("applybillent.salarygrade");
        fieldKeys.add("applybillent.salaryrank");
        fieldKeys.add("applybillent.salarystdv");
        fieldKeys.add("applybillent.salarystdv.currency");
        fieldKeys.add("applybillent.graderankrange");
        fieldKeys.add("applybillent.excesscontrol");
        fieldKeys.add("applybillent.precurrency");
        fieldKeys.add("applybillent.currency");
        fieldKeys.add("applybillent.preamount");
        fieldKeys.add("applybillent.employee");
        fieldKeys.add("applybillent.employee.name");
        fieldKeys.add("applybillent.employee.empnumber");
        fieldKeys.add("applybillent.startdate");
        fieldKeys.add("applybillent.enddate");
        fieldKeys.add("applybillent.isvalidate");
        fieldKeys.add("applybillent.standarditem");
        fieldKeys.add("applybillent.standarditem.name");
        fieldKeys.add("applybillent.isinpermscope");
        fieldKeys.add("applybillent.exratevalue");
        fieldKeys.add("applybillent.matchtype");
        fieldKeys.add("applybillent.isusesalaryrank");
        fieldKeys.add("applybillent.stdcurrency");
        fieldKeys.add("applybillent.graderankshow");
        fieldKeys.add("applybillent.joblevel");
        fieldKeys.add("applybillent.jobgrade");
        fieldKeys.add("applybillent.startdate");
        fieldKeys.add("applybillent.adminorg");
        fieldKeys.add("applybillent.manageadminorg");
        fieldKeys.add("applybillent.empgroup");
        fieldKeys.add("applybillent.hcdmorg");
        fieldKeys.add("applybillent.assignment");
        fieldKeys.add("applybillent.country");
        fieldKeys.add("applybillent.position");
        fieldKeys.add("applybillent.job");
        fieldKeys.add("effectivedate");
        // isdraft and the entry isvalidate are the flags set during save, when an entry failed
        // validation or the bill was left as a draft.
        fieldKeys.add("isdraft");
        fieldKeys.add("billno");
        // The approval type of the adjustment scheme is loaded through a reference path, so it is
        // available without a separate query.
        fieldKeys.add("salaryadjscm.apprtype");
        fieldKeys.add("applybillent.isvalidate");
        String isListOperation;
        fieldKeys.add("applybillent.entsalaryadjscm");
        fieldKeys.add("applybillent.entsalaryadjrsn");
        // As in the save operation, the entry-level isinpermscope is requested here only when the
        // isListOperation option exists and is exactly "false".
        if (getOption().tryGetVariableValue("isListOperation", new RefObject<>())) {
            isListOperation = getOption().getVariableValue("isListOperation");
            if (SWCStringUtils.equals(isListOperation, Boolean.FALSE.toString())) {
                fieldKeys.add("applybillent.isinpermscope");
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {

        // 填充分录默认调薪原因
        DynamicObject[] entities = args.getDataEntities();
        // Default reasons are filled before the validators are added, so the validators see
        // entries that already carry a reason; a null or empty array skips this step.
        if (entities != null && entities.length > 0) {
            for (DynamicObject entity : entities) {
                ApplyBillCommonHelper.fillEntryDefaultSalaryAdjRsn(entity);
            }
        }

        // The submit validator is registered first and the name validator second.
        args.addValidator(new ApplyBillSubmitValidator());
        args.addValidator(new ApplyBillNameValidator());
    }
}
