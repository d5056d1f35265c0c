/*
 * Works out, per apply bill, which saved detail rows the current user may act on. It reads the
 * detail rows of the requested bills in one query and narrows them by the data rule for the
 * adjustment-file property, which getAdjFileInfoPerm supplies. It then groups the remaining row
 * ids by bill.
 */
package kd.swc.hcdm.business.domain.applybill.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 定调薪申请单权限
 */
public final class ApplyBillPermCommonHelper {

    private ApplyBillPermCommonHelper() {
    }

    /**
     * 当前用户可操作的已保存明细
     *
     * @return key为申请单id，value为有业务操作权的明细id
     */
    public static Map<Long, Set<Long>> batchGetBillEntryPermData(Set<Long> billIds, String appId) {
        // Every bill that appears in the query rows gets a key. A row whose entry id is 0 still
        // registers its bill with an empty set but adds no id.
        Map<Long, Set<Long>> result = new HashMap<>(billIds.size());
        DynamicObject[] rows = new SWCDataServiceHelper("hcdm_applybill").queryOriginalArray(
            "id,applybillent.id,applybillent.adjfilev", new QFilter[] {new QFilter("id", "in", billIds)});
        List<QFilter> fileFilters = getAdjFileInfoPerm(appId);
        // A null value means no rule applies, so every saved row is kept. An empty set would
        // instead mean the rule matches no files, and every row would be dropped.
        Set<Long> permFileIds = null;
        if (!fileFilters.isEmpty()) {
            permFileIds = new HashSet<>(16);
            for (DynamicObject file : new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalArray("id",
                fileFilters.toArray(new QFilter[0]))) {
                permFileIds.add(file.getLong("id"));
            }
        }
        for (DynamicObject row : rows) {
            Set<Long> entryIds = result.computeIfAbsent(row.getLong("id"), key -> new HashSet<>(16));
            long entryId = row.getLong("applybillent.id");
            if (entryId != 0L && (permFileIds == null || permFileIds.contains(row.getLong("applybillent.adjfilev")))) {
                entryIds.add(entryId);
            }
        }
        return result;
    }

    /**
     * 调薪档案的数据权限过滤条件，为空表示不受限
     */
    public static List<QFilter> getAdjFileInfoPerm(String appId) {
        List<QFilter> filters = new ArrayList<>(1);
        QFilter rule = SWCPermissionServiceHelper.getDataRuleForBdProp(appId, "hcdm_applybill", "adjfilev");
        if (rule != null) {
            filters.add(rule);
        }
        return filters;
    }
}
