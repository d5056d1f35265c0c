/*
 * Save-operation plugin for the Offer salary-adjustment unit. onPreparePropertys lists the
 * standard, range, amount and bill fields the checks read. onAddValidators registers the
 * certificate, common and calculation validators that check the bill before it is saved. The class
 * keeps no state of its own.
 */
package kd.swc.hcdm.opplugin.decadjtemp.offer;

import java.util.HashMap;
import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hcdm.opplugin.validator.common.biz.CalculateInfoValidator;
import kd.swc.hcdm.opplugin.validator.decadjtemp.DecAdjTempCertValidator;
import kd.swc.hcdm.opplugin.validator.decadjtemp.DecAdjTempCommonValidator;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 工资方案调整单元-Offer调薪计划保存事件
 */
public final class DecAdjTempOfferSaveOp extends SWCCoreBaseBillOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Keys are appended straight to the event's own list, and the base implementation is not
        // called.
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("salarystructure");
        fieldKeys.add("stdscm");
        fieldKeys.add("stdscmv");
        fieldKeys.add("standarditem");
        fieldKeys.add("matchtype");
        fieldKeys.add("excesscontrol");
        fieldKeys.add("overstandardtype");
        fieldKeys.add("salarypercent");
        fieldKeys.add("salaryseeprate");
        fieldKeys.add("intervalmin");
        fieldKeys.add("stdmiddlevalue");
        fieldKeys.add("intervalmax");
        fieldKeys.add("amount");
        fieldKeys.add("graderankrange");
        fieldKeys.add("salarystdv");
        fieldKeys.add("isuseadjfile");
        fieldKeys.add("billbsed");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new DecAdjTempCertValidator());
        evt.addValidator(new DecAdjTempCommonValidator());
        // A new empty map is built on every call, so no map is shared between save runs.
        evt.addValidator(new CalculateInfoValidator(new HashMap<>(0)));
    }
}
