/*
 * Query and validation helpers for candidate bills. The check methods return a ValidateResult that
 * is false with a localized message on failure, or true with a null message.
 * validSalStructAndStdScm instead returns an empty string when the bill is valid. The query
 * methods read pay-setting activities, activity bases, onboarding rows and salary structures and
 * index them by id. copyOfferItem copies offer pay into a detail row and reports whether anything
 * changed.
 */
package kd.swc.hcdm.business.domain.canddecapprbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.model.ValidateResult;

/**
 * 候选人定薪申请单的查询与校验
 */
public final class CandidateSetSalApplyHelper {

    /** 入职信息 */
    public static final String ONBRD_INFO = "obd_onbrdinfo";

    /** 活动未开始 */
    public static final String ACT_STATUS_NOT_START = "00";

    /** 放弃入职 */
    private static final String ENROLL_STATUS_GIVE_UP = "3";

    /**
     * These reference fields are compared by id and copied from the offer in copyOfferItem. Amount
     * is handled separately there because it is a number, not a reference.
     */
    private static final String[] OFFER_ITEM_KEYS = {"standarditem", "frequency", "currency"};

    /**
     * Resource project passed to every loadKDString call in this class.
     */
    private static final String PROJECT = "swc-hcdm-business";

    private CandidateSetSalApplyHelper() {
    }

    /**
     * 管理组织默认取行政组织
     */
    public static void fillEscrowStaff(DynamicObject bill) {
        // Only an empty manageadminorg is filled; an existing value is never overwritten.
        if (bill.getDynamicObject("manageadminorg") == null) {
            bill.set("manageadminorg", bill.getDynamicObject("adminorg"));
        }
    }

    /**
     * 入职信息对应的未开始的定薪活动，key为入职信息id
     */
    public static Map<Long, DynamicObject> getNoStartActDysByOnBrdInfoId(Set<Long> onBrdInfoIds) {
        DynamicObject[] acts = new SWCDataServiceHelper("hcdm_candsetsalact").load(
            "id,onbrdinfoid,candsetsalapplid,candsetsalapplnum,activitybase,activitybase.activitystatus",
            new QFilter[] {new QFilter("onbrdinfoid", "in", onBrdInfoIds)});
        Map<Long, DynamicObject> result = new HashMap<>(acts.length);
        for (DynamicObject act : acts) {
            // Activities in any other status are left out. If one onboarding record has several
            // not-started activities, the last one read wins.
            if (ACT_STATUS_NOT_START.equals(act.getString("activitybase.activitystatus"))) {
                result.put(act.getLong("onbrdinfoid"), act);
            }
        }
        return result;
    }

    public static Map<Long, DynamicObject> getActBaseDysById(Set<Long> ids) {
        DynamicObject[] actBases = new SWCDataServiceHelper("hcdm_activitybase").load("id,activitystatus",
            new QFilter[] {new QFilter("id", "in", ids)});
        return Arrays.stream(actBases).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
    }

    public static Map<Long, DynamicObject> getOnBrdBillSelectPropsById(String selectProps, Set<Long> ids) {
        DynamicObject[] rows = new SWCDataServiceHelper(ONBRD_INFO).queryOriginalArray(selectProps,
            new QFilter[] {new QFilter("id", "in", ids)});
        // When ids are duplicated, the first row is kept.
        return Arrays.stream(rows).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (o1, o2) -> o1));
    }

    /**
     * 候选人已放弃入职时不能定薪
     */
    public static ValidateResult<String> checkCandidateEnrollStatus(DynamicObject bill, DynamicObject onBrdRow) {
        // A missing onboarding row passes the check.
        if (onBrdRow != null && ENROLL_STATUS_GIVE_UP.equals(onBrdRow.getString("enrollstatus"))) {
            // The placeholder is filled with the bill's empname.
            return new ValidateResult<>(false, ResManager.loadKDString("候选人{0}已放弃入职，无法定薪。",
                "CandidateSetSalApplyHelper_0", PROJECT, bill.getString("empname")));
        }
        return new ValidateResult<>(true, null);
    }

    /**
     * 薪酬管理组织创建的薪酬结构
     */
    public static Set<Long> getSalaryStructureByOrgId(long orgId, String appId) {
        // Matches only structures whose createorg equals orgId exactly.
        DynamicObject[] rows = new SWCDataServiceHelper("hcdm_salaystructure").queryOriginalArray("id",
            new QFilter[] {new QFilter("createorg", "=", orgId)});
        return Arrays.stream(rows).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 不属于任何组织的薪酬结构全局共享
     */
    public static Set<Long> getGlobalShareSalaryStructureIdSet(String appId) {
        // Reads every structure with no filter, then keeps in memory those whose createorg is 0.
        DynamicObject[] rows = new SWCDataServiceHelper("hcdm_salaystructure").queryOriginalArray("id,createorg",
            new QFilter[0]);
        return Arrays.stream(rows).filter(dy -> dy.getLong("createorg") == 0L).map(dy -> dy.getLong("id"))
            .collect(Collectors.toSet());
    }

    /**
     * 薪酬体系配置了薪酬结构时，申请单的薪酬结构须在其中
     */
    public static String validSalStructAndStdScm(DynamicObject bill) {
        DynamicObject[] stdScms = new SWCDataServiceHelper("hcdm_stdscm").load("id,salaystructure",
            new QFilter[] {new QFilter("id", "=", bill.getLong("stdscm.id"))});
        // An unknown pay system returns the empty string, so no error is raised here.
        if (stdScms.length == 0) {
            return "";
        }
        DynamicObjectCollection structures = stdScms[0].getDynamicObjectCollection("salaystructure");
        Set<Long> structureIds = new HashSet<>(structures.size());
        // salaystructure is a multi-value reference, and each of its rows holds the referenced id
        // in fbasedataid_id.
        structures.forEach(row -> structureIds.add(row.getLong("fbasedataid_id")));
        // A pay system with no configured structures accepts any structure. One configured with
        // {101, 102} accepts 101 and rejects 103.
        if (structureIds.isEmpty() || structureIds.contains(bill.getLong("salarystructure.id"))) {
            return "";
        }
        return ResManager.loadKDString("薪酬体系“{0}”不适用于薪酬结构“{1}”。", "CandidateSetSalApplyHelper_1", PROJECT,
            bill.getString("stdscm.name"), bill.getString("salarystructure.name"));
    }

    /**
     * 薪酬体系须已审核且可用
     */
    public static ValidateResult<String> checkStdScm(DynamicObject bill) {
        DynamicObject[] stdScms = new SWCDataServiceHelper("hcdm_stdscm").queryOriginalArray("id,name,status,enable",
            new QFilter[] {new QFilter("id", "=", bill.getLong("stdscm.id"))});
        // Fails when the pay system is missing, its status is not "C", or its enable flag is not
        // "1".
        if (stdScms.length == 0 || !"C".equals(stdScms[0].getString("status"))
            || !"1".equals(stdScms[0].getString("enable"))) {
            return new ValidateResult<>(false, ResManager.loadKDString("薪酬体系“{0}”未审核或已禁用。", "CandidateSetSalApplyHelper_2",
                PROJECT, bill.getString("stdscm.name")));
        }
        return new ValidateResult<>(true, null);
    }

    /**
     * 定薪明细的生效日期不能晚于失效日期
     */
    public static ValidateResult<String> checkStartDateAndEndDate(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // Stops at the first bad row, so only one row is reported even when several are wrong.
        for (int index = 0; index < entries.size(); index++) {
            Date startDate = entries.get(index).getDate("startdate");
            Date endDate = entries.get(index).getDate("enddate");
            // Rows missing either date are skipped. Equal dates pass, because only a start
            // strictly after the end fails; the row number shown is index + 1, so index 0 is
            // reported as row 1.
            if (startDate != null && endDate != null && startDate.after(endDate)) {
                return new ValidateResult<>(false, ResManager.loadKDString("第{0}行：定薪明细的生效日期不能晚于失效日期。",
                    "CandidateSetSalApplyHelper_3", PROJECT, index + 1));
            }
        }
        return new ValidateResult<>(true, null);
    }

    /**
     * 录用薪酬写入定薪明细
     *
     * @return 明细是否有变化
     */
    public static boolean copyOfferItem(DynamicObject offerItem, DynamicObject entry) {
        boolean changed = false;
        for (String key : OFFER_ITEM_KEYS) {
            // References are compared by id, so two objects for the same currency count as
            // unchanged and are not replaced.
            if (entry.getLong(key + ".id") != offerItem.getLong(key + ".id")) {
                entry.set(key, offerItem.getDynamicObject(key));
                changed = true;
            }
        }
        BigDecimal amount = offerItem.getBigDecimal("amount");
        BigDecimal oldAmount = entry.getBigDecimal("amount");
        // A null offer amount never clears the row's amount. compareTo treats 100.0 and 100.00 as
        // equal, so a change of scale alone is not a change.
        if (amount != null && (oldAmount == null || amount.compareTo(oldAmount) != 0)) {
            entry.set("amount", amount);
            changed = true;
        }
        return changed;
    }
}
