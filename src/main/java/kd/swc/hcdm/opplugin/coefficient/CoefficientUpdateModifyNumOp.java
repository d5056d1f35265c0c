/*
 * After an operation on coefficient records commits, refreshes the hasmodifyingcoef flag of each
 * coefficient table they belong to. endOperationTransaction collects the distinct non-zero table
 * ids. updateTable then handles one table at a time: it counts that table's coefficients with
 * status A and datastatus -3, reads the stored flag, and updates the table only when the two
 * differ.
 */
package kd.swc.hcdm.opplugin.coefficient;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class CoefficientUpdateModifyNumOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(CoefficientUpdateModifyNumOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("coefficienttab.id");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        Set<Long> tableIdSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            long coefficienttabId = dataEntity.getLong("coefficienttab.id");
            // Records whose table id is 0 are skipped and trigger no query.
            if (coefficienttabId != 0L) {
                tableIdSet.add(coefficienttabId);
            }
        }
        // Each table costs one count query, one read and at most one update.
        for (Long tableId : tableIdSet) {
            updateTable(tableId);
        }

    }

    private void updateTable(Long tableId) {
        logger.info("CoefficientUpdateModifyNumOp.updateTable,tableId = {}", tableId);
        SWCDataServiceHelper coeHelper = new SWCDataServiceHelper("hcdm_coefficient");
        QFilter idFilter = new QFilter("coefficienttab.id", "=", tableId);
        QFilter statusFilter = new QFilter("status", "=", "A");
        QFilter modifyFilter = new QFilter("datastatus", "=", "-3");
        QFilter[] filters = new QFilter[]{idFilter, statusFilter, modifyFilter};
        int count = coeHelper.count(filters);
        Boolean hasModifyingCoeff = count > 0 ? Boolean.TRUE : Boolean.FALSE;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_coefficienttab");
        DynamicObject tabObject = helper.queryOne("hasmodifyingcoef", tableId);
        boolean oldHasModifyingCoeff = tabObject.getBoolean("hasmodifyingcoef");
        // XOR is true only when the stored and computed flags differ. For example, stored true
        // with a count of 0 gives true ^ false, so false is written, while equal values skip the
        // update.
        if (oldHasModifyingCoeff ^ hasModifyingCoeff) {
            tabObject.set("hasmodifyingcoef", hasModifyingCoeff);
            helper.updateOne(tabObject);
        }
    }

}
