/*
 * Collects in-transit bill numbers per bill entity; callers fill the returned map directly.
 */
package kd.sdk.swc.hcdm.common.dto.decadj.intransit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 定调薪在途校验结果：单据标识到在途单据编号
 */
public class DecAdjInTransitCheckResult {

    private final Map<String, List<String>> billEntityBillNoMap = new HashMap<>(4);

    public boolean isInTransit() {
        // An entity mapped to an empty list does not count; only a non-empty list makes the result
        // in transit.
        return billEntityBillNoMap.values().stream().anyMatch(billNos -> !billNos.isEmpty());
    }

    public Map<String, List<String>> getBillEntityBillNoMap() {
        return billEntityBillNoMap;
    }
}
