/*
 * Loads the salary items of each requested salary standard in one query and returns them grouped
 * by standard id.
 */
package kd.swc.hcdm.business.domain.salarystandard.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Standard items of salary standards.
 */
public final class SalaryStdItemHelper {

    private SalaryStdItemHelper() {
    }

    /** Salary standard id to the ids of the standard items it holds; standards not found are absent. */
    public static Map<Long, List<Long>> queryItemIds(Set<Long> salaryStdIds) {
        // A null set fails here, before the empty check.
        Map<Long, List<Long>> itemIds = new HashMap<>(salaryStdIds.size());
        if (salaryStdIds.isEmpty()) {
            // An empty set skips the query and returns an empty, mutable map.
            return itemIds;
        }
        // Reads each standard's id and the salaryitem of every salarystditem entry row.
        DynamicObject[] standards = new SWCDataServiceHelper("hcdm_salarystandard")
            .query("id,salarystditem.salaryitem", new QFilter[] {new QFilter("id", "in", salaryStdIds)});
        for (DynamicObject standard : standards) {
            List<Long> ids = new ArrayList<>(16);
            for (DynamicObject item : standard.getDynamicObjectCollection("salarystditem")) {
                // Ids keep entry order, and a repeated item appears again because a list, not a
                // set, collects them.
                ids.add(item.getLong("salaryitem.id"));
            }
            itemIds.put(standard.getLong("id"), ids);
        }
        return itemIds;
    }
}
