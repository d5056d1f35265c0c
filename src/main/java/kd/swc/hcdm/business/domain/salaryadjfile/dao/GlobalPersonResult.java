/*
 * Collects employee-to-global-person pairs as a map from employee id to global id, plus a list of
 * the distinct global ids in first-seen order.
 */
package kd.swc.hcdm.business.domain.salaryadjfile.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 人员与全局人员的对应结果
 */
public class GlobalPersonResult {

    private final List<Long> globalPersonIds = new ArrayList<>(16);

    private final Map<Long, Long> personIndexMap = new HashMap<>(16);

    public void put(Long employeeId, Long globalPersonId) {
        personIndexMap.put(employeeId, globalPersonId);
        // The contains check keeps each global id once; putting employees 5 and 6, both mapped to
        // 900, gives the list [900] and two map entries.
        if (!globalPersonIds.contains(globalPersonId)) {
            globalPersonIds.add(globalPersonId);
        }
    }

    public List<Long> getGlobalPersonIds() {
        return globalPersonIds;
    }

    public Map<Long, Long> getPersonIndexMap() {
        return personIndexMap;
    }
}
