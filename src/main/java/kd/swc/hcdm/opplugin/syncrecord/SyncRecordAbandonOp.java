/*
 * Abandons data sync records. It loads the sync status and employee fields, registers
 * SyncRecordAbandonValidator, and in the transaction step writes "4" into syncstatus on each
 * entity the event hands over.
 */
package kd.swc.hcdm.opplugin.syncrecord;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hcdm.opplugin.validator.syncrecord.SyncRecordAbandonValidator;

/*
* @Description 数据同步记录-作废操作
 */
public class SyncRecordAbandonOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        final List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("syncstatus");
        fieldKeys.add("employee");
        fieldKeys.add("employee.empnumber");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SyncRecordAbandonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        // super runs first, so the base handling happens before the status change. The loop then
        // overwrites syncstatus without reading its previous value.
        super.beginOperationTransaction(evt);

        for (final DynamicObject dataEntity : evt.getDataEntities()) {
            dataEntity.set("syncstatus", "4");
        }
    }

}
