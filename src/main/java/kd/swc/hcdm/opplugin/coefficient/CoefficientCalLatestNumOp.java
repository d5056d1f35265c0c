/*
 * Recomputes two summary values on coefficient tables once an operation on coefficient records has
 * committed. endOperationTransaction gathers the distinct coefficienttab ids of the handled
 * records and hands them to updateTable. updateTable runs two grouped SQL queries over those
 * tables. One counts current, enabled coefficients in status A, B or C, and the other counts
 * status A coefficients with datastatus -3. It then loads the tables and writes latestcoefnum and
 * hasmodifyingcoef back in a single update.
 */
package kd.swc.hcdm.opplugin.coefficient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.application.helper.HCDMDbHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class CoefficientCalLatestNumOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("coefficienttab.id");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // A set keeps each table once, so several records sharing a table cause only one recount.
        Set<Long> tableIdSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            long coefficienttabId = dataEntity.getLong("coefficienttab.id");
            tableIdSet.add(coefficienttabId);
        }
        updateTable(tableIdSet);
    }

    private void updateTable(Set<Long> tableIdSet) {
        // Both queries filter on coefficient columns in the where clause, so a table with no
        // matching coefficient returns no row at all rather than a zero count.
        String sql = "select t.fid tabid,count(c.fid) coeffnum from t_hcdm_coefficienttab t "
                + "left join t_hcdm_coefficient c on c.fcoefficienttabid = t.fid "
                + "where t.fid in " + HCDMDbHelper.getFidHolder(tableIdSet.size()) + " "
                + "and c.fstatus in ('A', 'B', 'C') and c.fenable = ? "
                + "and c.fiscurrentversion = ? group by t.fid";
        String modifySql = "select t.fid tabid,count(c.fdatastatus) modifytype from t_hcdm_coefficienttab t "
                + "left join t_hcdm_coefficient c on c.fcoefficienttabid = t.fid "
                + "where t.fid in " + HCDMDbHelper.getFidHolder(tableIdSet.size()) + " "
                + "and c.fstatus = ? and c.fdatastatus = ? group by t.fid";
        // Parameter order must match the placeholders: every table id for the in list first, then
        // fenable and fiscurrentversion, both 1.
        List<Object> paramList = new ArrayList<>(10);
        paramList.addAll(tableIdSet);
        paramList.add("1");
        paramList.add("1");
        Map<Long, Integer> latestNumMap = new HashMap<>(tableIdSet.size());
        try (DataSet queryDataSet = HCDMDbHelper.queryDataSet(sql, paramList.toArray())) {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                latestNumMap.put(row.getLong("tabid"), row.getInteger("coeffnum"));
            }
        }
        List<Object> modifyParamList = new ArrayList<>(10);
        modifyParamList.addAll(tableIdSet);
        modifyParamList.add("A");
        modifyParamList.add("-3");
        Map<Long, Boolean> hasModifyNumMap = new HashMap<>(tableIdSet.size());
        try (DataSet queryDataSet = HCDMDbHelper.queryDataSet(modifySql, modifyParamList.toArray())) {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                // A table that returns a row maps to true when its count is above 0; tables
                // without any matching row are absent from the map.
                hasModifyNumMap.put(row.getLong("tabid"), row.getInteger("modifytype") > 0);
            }
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_coefficienttab");
        DynamicObject[] dataEntities = helper.load("hasmodifyingcoef,latestcoefnum", new QFilter[]{new QFilter("id", "in", tableIdSet)});
        for (DynamicObject dataEntity : dataEntities) {
            long tableId = dataEntity.getLong("id");
            // Tables missing from a map have no such coefficients, so they get 0 and false.
            dataEntity.set("latestcoefnum", latestNumMap.getOrDefault(tableId, 0));
            dataEntity.set("hasmodifyingcoef", hasModifyNumMap.getOrDefault(tableId, false));
        }
        // All loaded tables are written in one update call.
        helper.update(dataEntities);
    }
}
