/*
 * Validation helpers for apply bills: choosing which detail rows to check, checking required
 * fields, matching pay systems to their usable structure and item pairs, finding rows whose
 * exchange rate has changed, and grouping items by file. getValidatorEntryData picks the rows that
 * the later checks receive. Failures found by the required-field check are recorded through
 * setApplyBillEntryValidateMap into a caller-owned map keyed by bill id. The query helpers read
 * through SWCDataServiceHelper and fill caller-supplied output maps alongside their return values.
 */
package kd.swc.hcdm.business.domain.applybill.helper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.ExchangeRateKey;
import kd.swc.hsbp.business.exchangerate.ExchangeRateManager;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * 定调薪申请单校验工具
 */
public final class ApplyBillValidateHelper {

    /**
     * 定调薪明细必录字段；按调薪项目归属时还须填明细的调薪原因
     */
    private static final List<String> ENTRY_MUST_INPUT_FIELDS = Arrays.asList("standarditem", "frequency",
        "currency", "amount", "startdate");

    private ApplyBillValidateHelper() {
    }

    /**
     * 记录校验未通过的明细；map为空时不记录
     */
    public static void setApplyBillEntryValidateMap(ExtendedDataEntity bill, DynamicObject entry,
        Map<Long, Set<Long>> applyBillEntryValidateMap) {
        if (applyBillEntryValidateMap == null) {
            return;
        }
        // Rows are grouped under the bill's id. Because the value is a set, a row that fails
        // several checks is recorded once.
        applyBillEntryValidateMap.computeIfAbsent(bill.getDataEntity().getLong("id"), key -> new HashSet<>(16))
            .add(entry.getLong("id"));
    }

    /**
     * 需校验的明细：有业务操作权的已保存明细，及在权限范围内的新增明细
     */
    public static List<DynamicObject> getValidatorEntryData(DynamicObjectCollection entries,
        Map<Long, Set<Long>> applyBillEntryPermMap, DynamicObject bill, OperateOption option) {
        // Without a permission map, or without an entry for this bill, no saved row counts as
        // permitted, and only rows that pass the new-row test below are kept.
        Set<Long> permEntryIds = applyBillEntryPermMap == null ? null
            : applyBillEntryPermMap.get(bill.getLong("id"));
        List<DynamicObject> result = new ArrayList<>(entries == null ? 0 : entries.size());
        if (entries == null) {
            return result;
        }
        for (DynamicObject entry : entries) {
            long entryId = entry.getLong("id");
            boolean saved = permEntryIds != null && permEntryIds.contains(entryId);
            // A row outside the permitted set is kept only when it is not yet stored and is
            // flagged isinpermscope. For example, on a saved bill a row with id 42 outside the set
            // is dropped, while a row with id 0 and isinpermscope true is kept.
            if (saved || (!isStored(bill, entryId) && entry.getBoolean("isinpermscope"))) {
                result.add(entry);
            }
        }
        return result;
    }

    private static boolean isStored(DynamicObject bill, long entryId) {
        // A row counts as stored only when it has a non-zero id and the bill itself was loaded
        // from the database. On a bill never saved, every row is treated as new.
        return entryId != 0L && bill.getDataEntityState().getFromDatabase();
    }

    /**
     * 明细必录项校验，未填的明细记入校验未通过的明细
     *
     * @return 提示信息
     */
    public static List<String> validateEntryRowMustInputForPerson(ExtendedDataEntity bill, List<DynamicObject> rows,
        AdjAttributionTypeEnum attributionType, Map<Long, Set<Long>> applyBillEntryValidateMap) {
        // The constant list is copied, so adding the reason field for one call never changes it
        // for later calls.
        List<String> fields = new ArrayList<>(ENTRY_MUST_INPUT_FIELDS);
        if (attributionType == AdjAttributionTypeEnum.ADJATTRTYPE) {
            fields.add("entsalaryadjrsn");
        }
        // The placeholders are filled in order: file number, employee name, employee number, then
        // the display names of the missing fields joined by 、.
        String msgTpl = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的{3}未填写。",
            "ApplyBillValidateHelper_0", "swc-hcdm-business");
        List<String> messages = new ArrayList<>(10);
        for (DynamicObject row : rows) {
            List<String> names = new ArrayList<>(fields.size());
            for (String field : fields) {
                if (SWCObjectUtils.isEmpty(row.get(field))) {
                    // Falls back to the raw field key when the row type has no property of that
                    // name.
                    IDataEntityProperty prop = row.getDataEntityType().getProperties().get(field);
                    names.add(prop == null ? field : prop.getDisplayName().getLocaleValue());
                }
            }
            // Each row gets one message that names all of its missing fields. For example, empty
            // amount and startdate give a single line naming both.
            if (!names.isEmpty()) {
                messages.add(MessageFormat.format(msgTpl, row.getString("adjfile.number"),
                    row.getString("employee.name"), row.getString("employee.empnumber"), String.join("、", names)));
                setApplyBillEntryValidateMap(bill, row, applyBillEntryValidateMap);
            }
        }
        return messages;
    }

    /**
     * 薪酬体系在应用场景下可用的薪酬结构与定调薪项目
     *
     * @param outIdToName 回填薪酬体系名称
     * @return key为薪酬体系id，value为“薪酬结构id#定调薪项目id”
     */
    public static Map<Long, Set<String>> queryScmItemMap(Set<Long> stdScmIds, String appScope,
        Map<Long, String> outIdToName) {
        Map<Long, Set<String>> result = new HashMap<>(16);
        DynamicObject[] rows = new SWCDataServiceHelper("hcdm_stdscm").queryOriginalArray(
            "id,name,entryentity.salstructurent.id,entryentity.standarditem.id,entryentity.appscope",
            new QFilter[] {new QFilter("id", "in", stdScmIds)});
        for (DynamicObject row : rows) {
            long stdScmId = row.getLong("id");
            // The name is recorded for every queried row, including rows whose scope does not
            // match. The caller can therefore name a pay system even when its set ends up empty.
            outIdToName.put(stdScmId, row.getString("name"));
            Set<String> items = result.computeIfAbsent(stdScmId, key -> new HashSet<>(16));
            String scopes = row.getString("entryentity.appscope");
            // appscope is a comma-separated list matched by whole element. Scope "1" matches "1,3"
            // but not "13".
            if (scopes != null && Arrays.asList(scopes.split(",")).contains(appScope)) {
                // Each pair is stored as structureId#itemId, for example 101#205.
                items.add(row.getString("entryentity.salstructurent.id") + "#"
                    + row.getString("entryentity.standarditem.id"));
            }
        }
        return result;
    }

    /**
     * 汇率已变化的明细：明细上的汇率与汇率表中单据汇率日期的汇率不同
     *
     * @param outRates 回填新汇率，key为“员工id_定调薪项目id”
     */
    public static DynamicObjectCollection getExRateChangedRowFromDb(DynamicObject bill, Map<String, BigDecimal> outRates,
        List<DynamicObject> rows) {
        DynamicObjectCollection changed = new DynamicObjectCollection();
        long excTableId = bill.getLong("exctable.id");
        Date rateDate = bill.getDate("exchangeratedate");
        // Without a rate table or a rate date no rate can be looked up, so nothing is reported as
        // changed.
        if (excTableId == 0L || rateDate == null) {
            return changed;
        }
        ExchangeRateManager rateManager = new ExchangeRateManager();
        for (DynamicObject row : rows) {
            long currencyId = row.getLong("currency.id");
            long stdCurrencyId = row.getLong("stdcurrency.id");
            // Rows with no currency, no standard currency, or the same currency on both sides need
            // no conversion and are skipped.
            if (currencyId == 0L || stdCurrencyId == 0L || currencyId == stdCurrencyId) {
                continue;
            }
            ExchangeRateInfo rate = rateManager.getExRate(
                new ExchangeRateKey(currencyId, stdCurrencyId, rateDate.getTime(), excTableId));
            BigDecimal oldRate = row.getBigDecimal("exratevalue");
            // A missing rate leaves the row out. A row with no stored rate, or whose stored rate
            // differs by compareTo, is reported; compareTo treats 6.50 and 6.5 as equal.
            if (rate != null && (oldRate == null || oldRate.compareTo(rate.getExRate()) != 0)) {
                changed.add(row);
                // The new rate is keyed employeeId_itemId. Two rows with the same employee and
                // item share one key, and the later row wins.
                outRates.put(row.getString("employee.id") + "_" + row.getString("standarditem.id"), rate.getExRate());
            }
        }
        return changed;
    }

    /**
     * @return key为档案id，value为定调薪项目id
     */
    public static Map<Long, Set<Long>> getFileItemMap(List<DynamicObject> rows) {
        // The set collector merges repeated items under one file. For example, rows (file 7, item
        // 3) twice and (7, 4) give 7 → {3, 4}.
        return rows.stream().collect(Collectors.groupingBy(row -> row.getLong("adjfile.id"),
            Collectors.mapping(row -> row.getLong("standarditem.id"), Collectors.toSet())));
    }
}
