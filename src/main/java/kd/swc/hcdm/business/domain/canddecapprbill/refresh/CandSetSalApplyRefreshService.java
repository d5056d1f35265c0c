/*
 * Refreshes bills in memory from their linked onboarding records without saving them.
 * refreshPersonAndItemByApplies loads all linked records in one query. For each bill it runs
 * refreshPerson for the person fields and adminorg, then refreshItems for the offer salary rows,
 * and records whether either changed anything. Results are keyed by bill id.
 */
package kd.swc.hcdm.business.domain.canddecapprbill.refresh;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.refresh.entity.RefreshResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 按入职信息刷新申请单的人员信息和来自录用的定调薪项目
 */
public final class CandSetSalApplyRefreshService {

    /**
     * Each entry has the form billField:onboardingField; entrydate:ba_e_entrydate copies the
     * onboarding ba_e_entrydate into the bill's entrydate.
     */
    private static final String[] PERSON_KEYS = {"empname:name", "empnumber:empnumber", "entrydate:ba_e_entrydate"};

    private CandSetSalApplyRefreshService() {
    }

    /**
     * 在内存中刷新申请单，key为申请单id
     */
    public static Map<Long, RefreshResult> refreshPersonAndItemByApplies(List<DynamicObject> bills) {
        // Ids are made distinct so each onboarding record is queried once, even when several bills
        // share it.
        Object[] onBrdInfoIds = bills.stream().map(bill -> bill.getLong("onbrdinfo.id")).distinct().toArray();
        Map<Long, DynamicObject> onBrdInfoMap = Arrays.stream(
            new SWCDataServiceHelper(CandidateSetSalApplyHelper.ONBRD_INFO).query(onBrdInfoIds))
            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        Map<Long, RefreshResult> results = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            DynamicObject onBrdInfo = onBrdInfoMap.get(bill.getLong("onbrdinfo.id"));
            if (onBrdInfo == null) {
                // When the onboarding record is missing, success and change are both false and the
                // bill is left untouched.
                results.put(bill.getLong("id"), new RefreshResult(false, false, ResManager.loadKDString(
                    "{0}：入职信息不存在，无法刷新。", "CandSetSalApplyRefreshService_0", "swc-hcdm-business",
                    bill.getString("billno"))));
                continue;
            }
            boolean changed = refreshPerson(bill, onBrdInfo);
            // refreshItems is called before the || so it always runs, even when the person fields
            // already changed.
            changed = refreshItems(bill, onBrdInfo) || changed;
            results.put(bill.getLong("id"), new RefreshResult(true, changed, null));
        }
        return results;
    }

    private static boolean refreshPerson(DynamicObject bill, DynamicObject onBrdInfo) {
        boolean changed = false;
        for (String keys : PERSON_KEYS) {
            String[] pair = keys.split(":");
            Object value = onBrdInfo.get(pair[1]);
            // Raw values are compared with Objects.equals; only fields that differ are written,
            // and each one flags a change.
            if (!Objects.equals(value, bill.get(pair[0]))) {
                bill.set(pair[0], value);
                changed = true;
            }
        }
        // adminorg is compared by id, not by object, and is replaced with the onboarding record's
        // object when the ids differ.
        if (bill.getLong("adminorg.id") != onBrdInfo.getLong("adminorg.id")) {
            bill.set("adminorg", onBrdInfo.getDynamicObject("adminorg"));
            changed = true;
        }
        return changed;
    }

    /**
     * 已有项目按录用薪酬更新，缺少的项目新增一行
     */
    private static boolean refreshItems(DynamicObject bill, DynamicObject onBrdInfo) {
        // Bill rows with no matching offer item stay as they are; nothing is removed.
        boolean changed = false;
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject offerItem : onBrdInfo.getDynamicObjectCollection("salaryentry")) {
            DynamicObject entry = entries.stream()
                .filter(row -> row.getLong("standarditem.id") == offerItem.getLong("standarditem.id"))
                .findFirst().orElse(null);
            if (entry == null) {
                entry = new DynamicObject(entries.getDynamicObjectType());
                // A new row starts on the bill's deceffectdate, whereas rows built at push time
                // start on the entry date.
                entry.set("startdate", bill.getDate("deceffectdate"));
                entry.set("isfromoffer", Boolean.TRUE);
                entries.add(entry);
            }
            // copyOfferItem runs before the ||, so every matched or new row is copied. A newly
            // added row counts as a change only through copyOfferItem's return value.
            changed = CandidateSetSalApplyHelper.copyOfferItem(offerItem, entry) || changed;
        }
        return changed;
    }
}
