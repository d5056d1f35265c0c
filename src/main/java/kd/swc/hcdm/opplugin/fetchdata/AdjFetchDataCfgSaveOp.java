/*
 * Save-operation plugin for the fetch-data configuration. It loads the number, the type and the
 * entry fields, and validates them with AdjFetchDataCfgValidator. Then, inside the save
 * transaction, it writes the distinct source fields listed in fetchfieldentry into the propertys
 * field as one comma-separated string.
 */
package kd.swc.hcdm.opplugin.fetchdata;

import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hcdm.opplugin.validator.applybill.AdjFetchDataCfgValidator;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 调薪取数：数据传入基础配置，保存
 *
 */
public final class AdjFetchDataCfgSaveOp extends SWCCoreBaseBillOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("number");
        args.getFieldKeys().add("fetchdatatype");
        // beginOperationTransaction reads this field on each row, so it must be loaded here.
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

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        // Only the save key builds propertys, and any other key leaves the entities unchanged.
        switch (operationKey) {
            case "save":
                DynamicObject[] dataEntities = args.getDataEntities();
                Set<String> srcFields = new HashSet<>(8);
                for (DynamicObject dataEntity : dataEntities) {
                    // One set is reused for every bill, so it is cleared per bill; without this,
                    // one bill's fields would carry into the next bill's propertys.
                    srcFields.clear();
                    DynamicObjectCollection fetchFieldEntry = dataEntity.getDynamicObjectCollection("fetchfieldentry");
                    fetchFieldEntry.stream().filter(dy -> dy.get("field") != null).forEach(dy -> srcFields.add(dy.getString("field")));
                    // Example: rows with field a, b, a and one null give the set {a, b}, stored as
                    // a,b or b,a because HashSet keeps no order. A bill with no non-null rows gets
                    // an empty string.
                    dataEntity.set("propertys", Joiner.on(",").join(srcFields));
                }
                break;
            default:
                break;
        }
    }
}
