/*
 * Handles the consent operation on candidate salary-setting activities. It registers
 * CandSetSalActConsentValidator to check the selected records, and adds the activity-base status,
 * modifier, rights and error fields plus the salary-setting flag and application id to the fields
 * loaded for the operation.
 */
package kd.swc.hcdm.opplugin.activity;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hcdm.opplugin.validator.activity.CandSetSalActConsentValidator;

/**
 * @Description 候选人定薪活动-同意操作插件
 */

public final class CandSetSalActConsentOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CandSetSalActConsentValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys are appended to the event's own list, so they extend the fields already requested
        // instead of replacing them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("activitybase");
        fieldKeys.add("activitybase.activityins");
        fieldKeys.add("activitybase.activitystatus");
        fieldKeys.add("activitybase.modifier");
        fieldKeys.add("activitybase.modifytime");
        fieldKeys.add("activitybase.isactright");
        fieldKeys.add("activitybase.errortype");
        fieldKeys.add("activitybase.errormsg");
        fieldKeys.add("iscandsetsal");
        fieldKeys.add("candsetsalapplid");
    }

}
