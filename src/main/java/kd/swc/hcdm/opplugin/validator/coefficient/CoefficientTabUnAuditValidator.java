/*
 * Blocks unaudit of coefficient tables that already have coefficients attached. validate maps each
 * selected table id to its entity. It then asks queryReceivedTabIds which of those ids are
 * referenced by rows in t_hcdm_coefficient, and adds a fatal error naming each such table. Tables
 * with no referencing rows pass.
 */
package kd.swc.hcdm.opplugin.validator.coefficient;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hcdm.business.application.helper.HCDMDbHelper;

/**
 * 薪酬标准系数表反审核校验器
 *
 */
public class CoefficientTabUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // If two entities share an id, the later one replaces the earlier, so only the later one
        // can receive the error.
        Map<Long, ExtendedDataEntity> tabIdEntityMap = new HashMap<>(extendedDataEntities.length);
        List<Long> tabIdList = new ArrayList<>(extendedDataEntities.length);

        // 分装参数，组装ID
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            long tabId = dataEntity.getLong("id");
            tabIdEntityMap.put(tabId, extendedDataEntity);
            tabIdList.add(tabId);
        }

        // 查询已关联系数的系数表ID
        Set<Long> receivedTabIds = queryReceivedTabIds(tabIdList);

        // The message is loaded once with {0} left in place, then filled per table by
        // MessageFormat with the table's name.
        String errorContent =
            ResManager.loadKDString("“薪酬标准系数表-{0}”已关联系数，无法反审核。", "CoefficientTabUnAuditValidator_0",
                "swc-hcdm-opplugin", new Object[0]);
        for (Long receivedTabId : receivedTabIds) {
            ExtendedDataEntity extendedDataEntity = tabIdEntityMap.get(receivedTabId);
            // Skips any id the query returns that does not belong to a selected entity.
            if (extendedDataEntity != null) {
                String content =
                    MessageFormat.format(errorContent, extendedDataEntity.getDataEntity().getString("name"));
                this.addFatalErrorMessage(extendedDataEntity, content);
            }
        }
    }

    private Set<Long> queryReceivedTabIds(List<Long> tabIdList) {
        // Counts coefficients per table id; the ids are bound as parameters through one
        // placeholder for each id.
        String sql = "select c.fcoefficienttabid tabid,count(c.fid) coeffnum "
                + "from t_hcdm_coefficient c where  c.fcoefficienttabid in "
                + HCDMDbHelper.getFidHolder(tabIdList.size()) + " group by c.fcoefficienttabid";

        List<Object> paramList = new ArrayList<>(10);
        paramList.addAll(tabIdList);
        Set<Long> errorSet = new HashSet<>(tabIdList.size());
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet queryDataSet = HCDMDbHelper.queryDataSet(sql, paramList.toArray())) {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                Integer coeffNum = row.getInteger("coeffnum");
                // Only tables with a positive count are reported; a null count is ignored.
                if (coeffNum != null && coeffNum > 0) {
                    errorSet.add(row.getLong("tabid"));
                }
            }
        }
        return errorSet;
    }

}
