/*
 * Loads id and name of coefficient tables and registers CoefficientTabUnAuditValidator as the only
 * validator this operation adds; it has no transaction hooks.
 */
package kd.swc.hcdm.opplugin.coefficient;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hcdm.opplugin.validator.coefficient.CoefficientTabUnAuditValidator;

/**
 * 系数表反审核校验
 *
 */
public final class CoefficientTabUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // id and name are the only fields loaded for the validator.
        fieldKeys.add("id");
        fieldKeys.add("name");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new CoefficientTabUnAuditValidator());
    }
}
