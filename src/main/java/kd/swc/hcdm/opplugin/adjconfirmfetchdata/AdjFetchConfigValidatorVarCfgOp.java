/*
 * Loads the same filter-entry, fetch-source and fetch-field-entry properties as the save operation
 * but adds only the fetch-source validator. The field list must cover every property that
 * validator reads, since unlisted properties are not loaded.
 */
package kd.swc.hcdm.opplugin.adjconfirmfetchdata;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hcdm.opplugin.validator.adjconfirmfetchdata.AdjFetchConfigFetchSourceValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 调薪取证配置取数来源加载校验器
 */
public final class AdjFetchConfigValidatorVarCfgOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // This list matches AdjFetchConfigSaveValidatorOp key for key, so both operations load the
        // same data.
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
        // The only check this operation adds; the data-type validators of the save operation are
        // not added here.
        args.addValidator(new AdjFetchConfigFetchSourceValidator());
    }
}
