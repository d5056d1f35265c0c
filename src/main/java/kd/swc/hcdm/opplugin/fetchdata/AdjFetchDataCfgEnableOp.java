/*
 * Enable-operation plugin for the salary-adjustment fetch-data base configuration. It requests the
 * number, the fetch type and the fetchfieldentry and filterentry row fields. It then registers
 * AdjFetchDataCfgValidator, so the same checks as the save operation run before a configuration is
 * enabled.
 */
package kd.swc.hcdm.opplugin.fetchdata;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hcdm.opplugin.validator.applybill.AdjFetchDataCfgValidator;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 调薪取数：数据传入基础配置，启用
 *
 */
public class AdjFetchDataCfgEnableOp extends SWCCoreBaseBillOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // This key list matches the save plugin's, so the shared validator sees the same fields in
        // both operations.
        args.getFieldKeys().add("number");
        args.getFieldKeys().add("fetchdatatype");
        args.getFieldKeys().add("fetchfieldentry.field");
        args.getFieldKeys().add("fetchfieldentry.fieldname");
        args.getFieldKeys().add("fetchfieldentry.datatype");
        args.getFieldKeys().add("fetchfieldentry.personprop");
        args.getFieldKeys().add("filterentry.comparevaluetype");
        args.getFieldKeys().add("filterentry.comparevaluetext");
        args.getFieldKeys().add("filterentry.valuetype");
        args.getFieldKeys().add("filterentry.comparevalue");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AdjFetchDataCfgValidator());
    }


}
