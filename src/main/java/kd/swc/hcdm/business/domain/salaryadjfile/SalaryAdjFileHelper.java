/*
 * Maps salary structures to the standard schemes that contain them, by loading every scheme
 * without a filter and scanning its structure entries in memory.
 */
package kd.swc.hcdm.business.domain.salaryadjfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪档案的业务方法
 */
public class SalaryAdjFileHelper {

    /**
     * 薪酬结构 -> 包含该结构的全部薪酬体系，不做权限过滤
     */
    public static Map<Long, Set<Long>> getStdscmAllIdsBySalaryStructureIdsNoPerm(Set<Long> structureIds) {
        Map<Long, Set<Long>> result = new HashMap<>(structureIds.size());
        // An empty filter array loads all schemes; only structure ids found in structureIds are
        // kept, and a requested structure that is in no scheme gets no key.
        for (DynamicObject stdScm : new SWCDataServiceHelper("hcdm_stdscm").load("id,salaystructure", new QFilter[0])) {
            for (DynamicObject structure : stdScm.getDynamicObjectCollection("salaystructure")) {
                long structureId = structure.getLong("fbasedataid_id");
                if (structureIds.contains(structureId)) {
                    // If scheme 10 holds structures 1 and 2 and scheme 11 holds structure 1,
                    // asking for both ids gives {1:[10,11], 2:[10]}.
                    result.computeIfAbsent(structureId, key -> new HashSet<>()).add(stdScm.getLong("id"));
                }
            }
        }
        return result;
    }
}
