package kd.swc.hcdm.business.domain.applybill.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Helpers of the salary adjustment apply bill validators.
 */
public final class ApplyBillValidateHelper {

    private ApplyBillValidateHelper() {
    }

    /** Records entry as failed under its bill's id in validateMap (bill id to failed entry ids). */
    public static void setApplyBillEntryValidateMap(ExtendedDataEntity bill, DynamicObject entry,
            Map<Long, Set<Long>> validateMap) {
        long billId = bill.getDataEntity().getLong("id");
        validateMap.computeIfAbsent(billId, id -> new HashSet<>(16)).add(entry.getLong("id"));
    }
}
