/*
 * Loads the remaining candidate bills for all the given activities' onboarding records in one
 * query. For each record it keeps the bill with the highest id as the latest. Each activity is
 * then pointed at that bill. Only the activity bases that lost every bill are reset, and these are
 * saved after the activities in a separate save.
 */
package kd.swc.hcdm.business.domain.canddecapprbill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 申请单删除后，定薪活动改为关联同一入职信息下剩余的最新申请单；没有剩余申请单时活动回到未开始
 */
public final class CandSetSalApplidHelper {

    private CandSetSalApplidHelper() {
    }

    public static void updateCandSetSalApplid(DynamicObject[] candSetSalActs) {
        if (candSetSalActs == null || candSetSalActs.length == 0) {
            return;
        }
        Set<Long> onBrdInfoIds = Arrays.stream(candSetSalActs).map(act -> act.getLong("onbrdinfoid"))
            .collect(Collectors.toSet());
        DynamicObject[] bills = new SWCDataServiceHelper("hcdm_canddecapprbill").queryOriginalArray(
            "id,billno,onbrdinfo", new QFilter[] {new QFilter("onbrdinfo", "in", onBrdInfoIds)});
        // The merge keeps the larger id. For example, bills 11 and 15 on one onboarding record
        // leave 15.
        Map<Long, DynamicObject> latestBills = Arrays.stream(bills).collect(Collectors.toMap(
            bill -> bill.getLong("onbrdinfo"), bill -> bill,
            (o1, o2) -> o1.getLong("id") > o2.getLong("id") ? o1 : o2));
        Map<Long, DynamicObject> actBases = CandidateSetSalApplyHelper.getActBaseDysById(Arrays.stream(candSetSalActs)
            .map(act -> act.getLong("activitybase.id")).collect(Collectors.toSet()));
        Map<Long, DynamicObject> changedBases = new HashMap<>(actBases.size());
        for (DynamicObject act : candSetSalActs) {
            DynamicObject bill = latestBills.get(act.getLong("onbrdinfoid"));
            // With no bill left, the activity's bill id becomes 0 and its bill number becomes
            // null.
            act.set("candsetsalapplid", bill == null ? 0L : bill.getLong("id"));
            act.set("candsetsalapplnum", bill == null ? null : bill.getString("billno"));
            DynamicObject actBase = actBases.get(act.getLong("activitybase.id"));
            // Bases are collected by base id, so two activities that share one base cause it to be
            // saved once.
            if (bill == null && actBase != null) {
                actBase.set("activitystatus", CandidateSetSalApplyHelper.ACT_STATUS_NOT_START);
                changedBases.put(actBase.getLong("id"), actBase);
            }
        }
        // All given activities are saved, including those whose link did not change.
        new SWCDataServiceHelper("hcdm_candsetsalact").save(candSetSalActs);
        new SWCDataServiceHelper("hcdm_activitybase").save(changedBases.values().toArray(new DynamicObject[0]));
    }
}
