/*
 * Prepares the save-and-submit operation on salary adjustment approval schemes by loading the
 * ninegrid, isadjdecision, areatype and country fields. onAddValidators adds no validators.
 */
package kd.swc.hcdm.opplugin.adjapprscm;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 调薪审批方案操作插件
 */
public final class AdjApprScmSaveAndSumbitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("ninegrid");
        fieldKeys.add("isadjdecision");
        fieldKeys.add("areatype");
        fieldKeys.add("country");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
    }
}
