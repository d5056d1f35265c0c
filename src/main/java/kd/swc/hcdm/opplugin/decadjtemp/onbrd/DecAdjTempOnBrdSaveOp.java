/*
 * Save-operation plugin for the onboarding salary-adjustment bill. onPreparePropertys asks for the
 * salary structure, standard, range, amount and bill-date fields that the checks read.
 * onAddValidators registers the certificate, common and calculation validators. The class holds no
 * state and is not declared final, so a subclass can extend either step.
 */
package kd.swc.hcdm.opplugin.decadjtemp.onbrd;

import java.util.HashMap;
import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hcdm.opplugin.validator.common.biz.CalculateInfoValidator;
import kd.swc.hcdm.opplugin.validator.decadjtemp.DecAdjTempCertValidator;
import kd.swc.hcdm.opplugin.validator.decadjtemp.DecAdjTempCommonValidator;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 工资方案调整单-入职保存事件
 */
public class DecAdjTempOnBrdSaveOp extends SWCCoreBaseBillOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Keys are appended to the event's list without calling the base implementation.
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
        // A fresh empty map is passed on each call, so save runs share no map.
        evt.addValidator(new CalculateInfoValidator(new HashMap<>(0)));
    }
}
