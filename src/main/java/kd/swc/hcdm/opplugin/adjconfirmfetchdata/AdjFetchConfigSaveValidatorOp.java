/*
 * Saves the salary-adjustment fetch configuration by first making the framework load the
 * filter-entry fields, the fetch source and the fetch-field-entry fields onto the bills, then
 * adding two validators from the adjconfirmfetchdata validator package. A property read by a
 * validator must be listed in onPreparePropertys, because only listed properties are loaded for
 * the operation.
 */
package kd.swc.hcdm.opplugin.adjconfirmfetchdata;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hcdm.opplugin.validator.adjconfirmfetchdata.AdjFetchConfigFieldDataTypeSameValidator;
import kd.swc.hcdm.opplugin.validator.adjconfirmfetchdata.AdjFetchConfigFilterDataTypeSameValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 调薪取证配置保存加载校验器
 */
public final class AdjFetchConfigSaveValidatorOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys written as "entry.field" load a column of every row of that entry, so the
        // validators can check each filter row and each fetch-field row.
        e.getFieldKeys().add("filterentry.filterdatatype");
        e.getFieldKeys().add("filterentry.valuetype");
        e.getFieldKeys().add("filterentry.comparevalue");
        e.getFieldKeys().add("filterentry.comparedatatype");
        e.getFieldKeys().add("filterentry.condition");
        e.getFieldKeys().add("fetchsource");
        e.getFieldKeys().add("fetchfieldentry.adjvarcfg");
        e.getFieldKeys().add("fetchfieldentry.fetchfield");
        e.getFieldKeys().add("fetchfieldentry.fetchfielddatatype");
        e.getFieldKeys().add("fetchfieldentry.fetchfieldname");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AdjFetchConfigFilterDataTypeSameValidator());
        // Both validators are added to the same operation and run against the same loaded bills.
        args.addValidator(new AdjFetchConfigFieldDataTypeSameValidator());
    }
}
