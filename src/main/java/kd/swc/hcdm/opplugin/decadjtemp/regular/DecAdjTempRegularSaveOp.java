/*
 * Save-operation plugin for the regular or annual salary-adjustment bill. It first lets the base
 * class prepare its fields and validators. It then adds the header fields, the adjentry row fields
 * (item, amount, currency, grade, rank, ranges, start date, limits) and the business-source and
 * assignment fields that its validators read. Beyond the offer and onboarding checks, it adds the
 * pre-push check and a regular-specific check.
 */
package kd.swc.hcdm.opplugin.decadjtemp.regular;

import java.util.HashMap;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hcdm.opplugin.validator.common.biz.CalculateInfoValidator;
import kd.swc.hcdm.opplugin.validator.decadjtemp.DecAdjTempCertValidator;
import kd.swc.hcdm.opplugin.validator.decadjtemp.DecAdjTempCommonValidator;
import kd.swc.hcdm.opplugin.validator.decadjtemp.DecAdjTempPrePushValidator;
import kd.swc.hcdm.opplugin.validator.decadjtemp.DecAdjTempRegularValidator;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 工资方案调整单-普调/年度调薪保存事件
 *
 */
public final class DecAdjTempRegularSaveOp extends SWCCoreBaseBillOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Calling the base first keeps whatever fields the parent class requests, and the keys
        // below are added on top.
        super.onPreparePropertys(evt);
        evt.getFieldKeys().add("salarystructure");
        evt.getFieldKeys().add("stdscm");
        evt.getFieldKeys().add("stdscmv");
        // The adjentry. prefix names fields on the rows of the adjentry entry rather than on the
        // bill header.
        evt.getFieldKeys().add("adjentry.standarditem");
        evt.getFieldKeys().add("adjentry.amount");
        evt.getFieldKeys().add("adjentry.currency");
        evt.getFieldKeys().add("adjentry.frequency");
        evt.getFieldKeys().add("adjentry.salarygrade");
        evt.getFieldKeys().add("adjentry.salaryrank");
        evt.getFieldKeys().add("adjentry.actualrange");
        evt.getFieldKeys().add("adjentry.actualamount");
        evt.getFieldKeys().add("adjentry.startdate");
        evt.getFieldKeys().add("adjentry.overstandardtype");
        evt.getFieldKeys().add("adjentry.intervalmin");
        evt.getFieldKeys().add("adjentry.intervalmax");
        evt.getFieldKeys().add("adjentry.excesscontrol");
        evt.getFieldKeys().add("bussinessid");
        evt.getFieldKeys().add("bizentity");
        evt.getFieldKeys().add("biznumber");
        evt.getFieldKeys().add("isuseadjfile");
        evt.getFieldKeys().add("billbsed");
        evt.getFieldKeys().add("billbsled");
        evt.getFieldKeys().add("assignment");
        evt.getFieldKeys().add("hcdmorg");
        evt.getFieldKeys().add("billcountry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        // The base validators are registered first, then the ones below in this order.
        super.onAddValidators(evt);
        evt.addValidator(new DecAdjTempCertValidator());
        evt.addValidator(new DecAdjTempCommonValidator());
        evt.addValidator(new DecAdjTempPrePushValidator());
        evt.addValidator(new DecAdjTempRegularValidator());
        // A fresh empty map is built on every call, so no map is shared between saves.
        evt.addValidator(new CalculateInfoValidator(new HashMap<>(0)));
    }
}
