/*
 * Fills salary adjustment rows step by step. Each public step takes matchParam, a map from row key
 * to a mutable row map, together with shared commonParams, and writes its results into the rows.
 * Versions of the referenced files are loaded through queryFileVersions, and effectiveVersion
 * picks the one valid on each row's startdate; matchAdjFileVersion, queryPersonData and
 * matchStdTable each repeat this lookup. calculate depends on the range fields from matchStdTable
 * and on preamount from queryLastDecAdjSalary, so it gives full results only after those steps.
 * Row problems are stored through addError and filtered by display level in generateErrorMsg.
 */
package kd.swc.hcdm.business.domain.decadj.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.enums.StdScmItemApplicationScopeEnum;
import kd.swc.hcdm.common.applybill.enums.FetchDataPersonBillParamsEnum;
import kd.swc.hcdm.common.applybill.enums.PersonAdjMsgShowPriority;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 定调薪人员匹配：按定调薪档案或任职取人员信息，匹配档案版本、上次定调薪、薪酬标准表并计算金额。
 * matchParam 为行标识到行数据的映射，各步骤把结果与提示直接写入行数据，提示按显示级别记在行数据的 _errorMsgs 中。
 */
public final class PersonAdjHelper {

    /**
     * Row key holding a LinkedHashMap from message text to display level; addError writes it and
     * generateErrorMsg reads it.
     */
    private static final String ERROR_MSGS = "_errorMsgs";

    /** 按档案取数时从档案版本带出的字段：记录字段 -> 档案字段 */
    private static final String[][] FILE_PERSON_FIELDS = {{"employee", "employee"}, {"assignment", "assignment"},
        {"empposorgrel", "empposorgrel"}, {"hcdmorg", "org"}, {"country", "country"}, {"empgroup", "empgroup"},
        {"adminorg", "adminorg"}, {"position", "position"}, {"job", "job"}, {"salarystructure", "salarystructure"}};

    /** 按任职取数时从任职经历带出的字段 */
    private static final String[] EMPPOS_PERSON_FIELDS = {"employee", "assignment", "adminorg", "position", "job", "company"};

    /**
     * Columns loaded for each file version. bsed, bsled and iscurrentversion drive
     * effectiveVersion, and every field read from a version elsewhere must appear here.
     */
    private static final String FILE_SELECT = "id,number,boid,bsed,bsled,iscurrentversion,employee,assignment,empposorgrel,"
        + "org,country,empgroup,adminorg,position,job,salarystructure,stdscm";

    /** 标准表取值（最小值、中间值、最大值）对应的记录字段 */
    private static final Map<String, String> STD_PROP_FIELDS = new HashMap<>(4);

    /** 薪酬比率与薪酬渗透率的小数位 */
    public static final int RATE_SCALE = 4;

    /** 记录未填薪等时匹配的薪等序号：首个薪等 */
    private static final int GRADE_INDEX = 1;

    static {
        // standardpropvalue 1, 2 and 3 select the min, middle and max fields; matchStdRange
        // ignores rows with any other value.
        STD_PROP_FIELDS.put("1", "intervalmin");
        STD_PROP_FIELDS.put("2", "stdmiddlevalue");
        STD_PROP_FIELDS.put("3", "intervalmax");
    }

    private PersonAdjHelper() {
    }

    /**
     * 每行按 adjfile 匹配在 startdate 当天生效的档案版本；未匹配到的行记提示，不在结果中
     */
    public static Map<String, DynamicObject> matchAdjFileVersion(Map<String, Map<String, Object>> matchParam,
            Map<String, Object> commonParams) {
        Map<String, DynamicObject> result = new HashMap<>(matchParam.size());
        Map<Long, List<DynamicObject>> versionsByFile = queryFileVersions(matchParam.values());
        // The message is loaded once with its placeholder and filled per row by MessageFormat
        // using the row's adjfile.number.
        String msg = ResManager.loadKDString("档案编号（{0}）：当前生效日期下没有匹配到有效的档案版本。",
            "PersonAdjHelper_0", "swc-hcdm-business", new Object[0]);
        for (Map.Entry<String, Map<String, Object>> entry : matchParam.entrySet()) {
            Map<String, Object> row = entry.getValue();
            // A row without adjfile converts to 0, which queryFileVersions never loads, so it gets
            // a null list, no version and the message.
            DynamicObject version = effectiveVersion(versionsByFile.get(toLong(row.get("adjfile"))), (Date) row.get("startdate"));
            if (version == null) {
                addError(row, java.text.MessageFormat.format(msg, row.get("adjfile.number")));
            } else {
                result.put(entry.getKey(), version);
            }
        }
        return result;
    }

    /**
     * 按档案（PARAM_ADJFILE）或按任职（PARAM_ASSIGN）取人员信息写入行数据；用户填写过且有值的字段不覆盖
     */
    public static Map<String, Map<String, Object>> queryPersonData(Map<String, Map<String, Object>> matchParam,
            Map<String, Object> commonParams) {
        // All lookups are batched before the loop: file versions for every adjfile, and employment
        // records both by id and by assignment.
        Set<String> userFilledFields = getUserFilledFields(commonParams);
        Map<Long, List<DynamicObject>> versionsByFile = queryFileVersions(matchParam.values());
        Map<Long, DynamicObject> empPosById = new HashMap<>(16);
        Map<Long, DynamicObject> empPosByAssignment = new HashMap<>(16);
        queryEmpPosOrgRels(matchParam.values(), empPosById, empPosByAssignment);
        for (Map<String, Object> row : matchParam.values()) {
            // A row's own _personPropParamType overrides the common one.
            Object paramType = row.getOrDefault("_personPropParamType", commonParams.get("_personPropParamType"));
            Long fileId = toLong(row.get("adjfile"));
            // The && binds tighter than the ||, so with no type set anywhere a row takes the file
            // branch only when adjfile is non-zero; a null type with adjfile 0 falls through to
            // the employment branch.
            if (FetchDataPersonBillParamsEnum.PARAM_ADJFILE.getCode().equals(paramType) || paramType == null && fileId != 0L) {
                DynamicObject version = effectiveVersion(versionsByFile.get(fileId), (Date) row.get("startdate"));
                if (version != null) {
                    for (String[] field : FILE_PERSON_FIELDS) {
                        // Each pair maps a row field to a version field; for example, hcdmorg
                        // takes the version's org.id.
                        putValue(row, userFilledFields, field[0], version.getLong(field[1] + ".id"));
                    }
                }
            } else {
                // The lookup tries empposorgrel first, then assignment; the assignment map holds
                // the most recently created record for each assignment.
                DynamicObject empPos = empPosById.get(toLong(row.get("empposorgrel")));
                if (empPos == null) {
                    empPos = empPosByAssignment.get(toLong(row.get("assignment")));
                }
                if (empPos != null) {
                    // empposorgrel itself is filled from the found record, so a match through
                    // assignment also sets it.
                    putValue(row, userFilledFields, "empposorgrel", empPos.getLong("id"));
                    for (String field : EMPPOS_PERSON_FIELDS) {
                        putValue(row, userFilledFields, field, empPos.getLong(field + ".id"));
                    }
                }
            }
        }
        // The same map is returned, mutated in place.
        return matchParam;
    }

    /**
     * 同一档案、同一标准项目在生效日期之前最近一次定调薪的金额、币别与频度，写入 preamount、precurrency、prefrequency
     */
    public static void queryLastDecAdjSalary(Map<String, Map<String, Object>> matchParam, Map<String, Object> commonParams) {
        // File ids include 0 for rows without adjfile; one query loads all non-deleted records for
        // these files.
        Set<Long> fileIds = matchParam.values().stream().map(row -> toLong(row.get("adjfile"))).collect(Collectors.toSet());
        DynamicObject[] records = new SWCDataServiceHelper("hcdm_decadjrecord").queryOriginalArray(
            "id,adjfile,standarditem,startdate,amount,currency,frequency",
            new QFilter[] {new QFilter("adjfile", "in", fileIds), new QFilter("isdeleted", "=", Boolean.FALSE)});
        for (Map<String, Object> row : matchParam.values()) {
            Date startDate = (Date) row.get("startdate");
            DynamicObject last = null;
            for (DynamicObject record : records) {
                // Among records for the same file and standard item whose startdate dayBefore
                // places before the row's startdate, this keeps the one with the latest startdate
                // according to dayAfter.
                if (record.getLong("adjfile") == toLong(row.get("adjfile"))
                        && record.getLong("standarditem") == toLong(row.get("standarditem"))
                        && SWCDateTimeUtils.dayBefore(record.getDate("startdate"), startDate)
                        && (last == null || SWCDateTimeUtils.dayAfter(record.getDate("startdate"), last.getDate("startdate")))) {
                    last = record;
                }
            }
            // With no earlier record, the pre fields are left as they were.
            if (last != null) {
                row.put("preamount", last.getBigDecimal("amount"));
                row.put("precurrency", last.getLong("currency"));
                row.put("prefrequency", last.getLong("frequency"));
            }
        }
    }

    /**
     * 按档案版本的薪酬体系找到标准项目所用的薪酬标准表，取记录所填薪等（未填时为首个薪等）的区间写入行数据：
     * salarystdv、stdcurrency、graderankrange、intervalmin、stdmiddlevalue、intervalmax
     */
    public static void matchStdTable(Map<String, Map<String, Object>> matchParam, Map<String, Object> commonParams) {
        Map<Long, List<DynamicObject>> versionsByFile = queryFileVersions(matchParam.values());
        Map<Long, DynamicObject> stdScmMap = new HashMap<>(16);
        // Schemes are collected from every loaded version, not only the effective ones; the null
        // placeholders are replaced by the loaded schemes below.
        for (List<DynamicObject> versions : versionsByFile.values()) {
            for (DynamicObject version : versions) {
                stdScmMap.put(version.getLong("stdscm.id"), null);
            }
        }
        for (DynamicObject stdScm : new SWCDataServiceHelper("hcdm_stdscm").loadDynamicObjectArray(
                new QFilter[] {new QFilter("id", "in", stdScmMap.keySet())})) {
            stdScmMap.put(stdScm.getLong("id"), stdScm);
        }
        // A null appScope lets every scheme entry for the item through; otherwise the entry's
        // appscope text must contain it.
        String appScope = (String) commonParams.get("appScope");
        String msg = ResManager.loadKDString("{0}（{1}）的【{2}】未匹配到薪酬标准表。", "PersonAdjHelper_1",
            "swc-hcdm-business", new Object[0]);
        Map<Long, DynamicObject> standards = new HashMap<>(16);
        // Rows without salarygrade contribute 0, and a grade id not found in the table falls back
        // to GRADE_INDEX below.
        Set<Long> gradeIds = matchParam.values().stream().map(row -> toLong(row.get("salarygrade"))).collect(Collectors.toSet());
        Map<Long, Integer> gradeIndexes = new HashMap<>(gradeIds.size());
        for (DynamicObject grade : new SWCDataServiceHelper("hcdm_salarygrade").queryOriginalArray("id,gradeindex",
                new QFilter[] {new QFilter("id", "in", gradeIds)})) {
            gradeIndexes.put(grade.getLong("id"), grade.getInt("gradeindex"));
        }
        for (Map<String, Object> row : matchParam.values()) {
            int gradeIndex = gradeIndexes.getOrDefault(toLong(row.get("salarygrade")), GRADE_INDEX);
            DynamicObject version = effectiveVersion(versionsByFile.get(toLong(row.get("adjfile"))), (Date) row.get("startdate"));
            DynamicObject stdScm = version == null ? null : stdScmMap.get(version.getLong("stdscm.id"));
            long itemId = toLong(row.get("standarditem"));
            long standardId = 0L;
            if (stdScm != null) {
                for (DynamicObject scmEntry : stdScm.getDynamicObjectCollection("entryentity")) {
                    // The loop does not stop at a match, so when several entries carry the item,
                    // the last one wins.
                    if (scmEntry.getLong("standarditem.id") == itemId && (appScope == null
                            || String.valueOf(scmEntry.getString("appscope")).contains(appScope))) {
                        standardId = scmEntry.getLong("salarystandard.id");
                    }
                }
            }
            // Standards are cached per id for this call. computeIfAbsent stores nothing when the
            // load finds no row, so that id is queried again for later rows.
            DynamicObject standard = standardId == 0L ? null
                : standards.computeIfAbsent(standardId, id -> Arrays.stream(new SWCDataServiceHelper("hcdm_salarystandard")
                    .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", id)})).findFirst().orElse(null));
            Map<String, BigDecimal> range = standard == null ? null : matchStdRange(standard, itemId, gradeIndex);
            // No scheme, no standard, or no data for the item and grade produces a message, and
            // the row keeps its old standard fields.
            if (range == null) {
                addError(row, java.text.MessageFormat.format(msg, row.get("employee.name"), row.get("employee.empnumber"),
                    row.get("standarditem.name")));
                continue;
            }
            row.put("salarystdv", standardId);
            row.put("stdcurrency", standard.getLong("currency.id"));
            // The grade label comes from the gradeentry row with the same index; if none is found,
            // null is stored.
            row.put("graderankrange", standard.getDynamicObjectCollection("gradeentry").stream()
                .filter(grade -> grade.getInt("gradeentryindex") == gradeIndex).map(grade -> grade.getString("grade"))
                .findFirst().orElse(null));
            // Only the range fields present in the standard are written, so a partial range leaves
            // the other fields as before.
            row.putAll(range);
        }
    }

    /**
     * 计算金额：未填写金额的取标准表中位值；有上次定调薪金额时算实际调幅（金额-上次金额）；
     * 再算薪酬比率（金额/中位值）与薪酬渗透率（(金额-下限)/(上限-下限)）
     */
    public static void calculate(Map<String, Map<String, Object>> matchParam, Map<String, Object> commonParams) {
        // Reads the range fields written by matchStdTable and preamount written by
        // queryLastDecAdjSalary. Example: an empty amount with middle 10000, min 8000, max 12000
        // and preamount 9000 gives amount 10000, actualrange 1000, salarypercent 1.0000 and
        // salaryseeprate 0.5000.
        for (Map<String, Object> row : matchParam.values()) {
            BigDecimal middle = (BigDecimal) row.get("stdmiddlevalue");
            BigDecimal amount = (BigDecimal) row.get("amount");
            // A zero amount counts as unfilled and is replaced by the middle value.
            if ((amount == null || amount.signum() == 0) && middle != null) {
                amount = middle;
                row.put("amount", amount);
            }
            // With neither an amount nor a middle value, nothing is calculated for the row.
            if (amount == null) {
                continue;
            }
            // actualamount is only defaulted to the amount, never overwritten.
            if (row.get("actualamount") == null) {
                row.put("actualamount", amount);
            }
            BigDecimal preAmount = (BigDecimal) row.get("preamount");
            if (preAmount != null) {
                row.put("actualrange", amount.subtract(preAmount));
            }
            BigDecimal percent = salaryPercent(amount, middle);
            if (percent != null) {
                row.put("salarypercent", percent);
            }
            BigDecimal seeprate = salarySeeprate(amount, (BigDecimal) row.get("intervalmin"), (BigDecimal) row.get("intervalmax"));
            if (seeprate != null) {
                row.put("salaryseeprate", seeprate);
            }
        }
    }

    /**
     * 薪酬比率（CR）：金额/中位值；无中位值时为 null
     */
    public static BigDecimal salaryPercent(BigDecimal amount, BigDecimal middle) {
        // The result is rounded HALF_UP to RATE_SCALE places, so 9000 over 12000 gives 0.7500.
        // amount must be non-null, since only middle is checked.
        return middle == null || middle.signum() == 0 ? null : amount.divide(middle, RATE_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 薪酬渗透率（PR）：(金额-下限)/(上限-下限)；区间无效时为 null
     */
    public static BigDecimal salarySeeprate(BigDecimal amount, BigDecimal min, BigDecimal max) {
        // When max is not above min the result is null, which also avoids dividing by zero.
        // Results are not clamped, so amount 14000 with a range of 8000 to 12000 gives 1.5000.
        return min == null || max == null || max.compareTo(min) <= 0 ? null
            : amount.subtract(min).divide(max.subtract(min), RATE_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 各行中显示级别不低于 level 的提示
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> generateErrorMsg(Map<String, Map<String, Object>> matchParam,
            Map<String, Object> commonParams, String entityNumber, int level) {
        // Only rows with at least one message at or above level appear, and messages keep the
        // order in which addError added them.
        Map<String, List<String>> result = new HashMap<>(matchParam.size());
        for (Map.Entry<String, Map<String, Object>> entry : matchParam.entrySet()) {
            Map<String, Integer> errors = (Map<String, Integer>) entry.getValue().get(ERROR_MSGS);
            if (errors != null) {
                List<String> msgs = errors.entrySet().stream().filter(error -> error.getValue() >= level)
                    .map(Map.Entry::getKey).collect(Collectors.toList());
                if (!msgs.isEmpty()) {
                    result.put(entry.getKey(), msgs);
                }
            }
        }
        return result;
    }

    /**
     * 定调薪模板对应的薪酬体系项目适用范围，未知实体返回空串
     */
    public static String getApplyScope(String entityKey) {
        // The four listed template entities share the apply-bill scope code.
        switch (entityKey) {
            case "hcdm_decadjtemp_offer":
            case "hcdm_decadjtemp_onbrd":
            case "hcdm_decadjtemp_reg":
            case "hcdm_decadjtemp_transfer":
                return StdScmItemApplicationScopeEnum.APP_SCOPE_APPLY_BILL.getCode();
            default:
                return "";
        }
    }

    /**
     * 薪酬体系（或体系版本）的生效状态："1"为已审核且可用，"0"为未生效或已禁用；未找到的ID不在结果中
     */
    public static Map<Long, String> queryStdScmStatus(List<Long> stdScmIds) {
        Map<Long, String> result = new HashMap<>(stdScmIds.size());
        // Empty input returns at once without querying.
        if (stdScmIds.isEmpty()) {
            return result;
        }
        DynamicObject[] stdScms = new SWCDataServiceHelper("hcdm_stdscm").queryOriginalArray("id,status,enable",
                new QFilter[]{new QFilter("id", "in", stdScmIds)});
        for (DynamicObject stdScm : stdScms) {
            // Effective means status C and enable 1; any other combination gives 0.
            boolean effective = "C".equals(stdScm.getString("status")) && "1".equals(stdScm.getString("enable"));
            result.put(stdScm.getLong("id"), effective ? "1" : "0");
        }
        return result;
    }

    /**
     * 标准表中该项目在该薪等的区间：intervalmin、stdmiddlevalue、intervalmax；无数据时为 null
     */
    private static Map<String, BigDecimal> matchStdRange(DynamicObject standard, long itemId, int gradeIndex) {
        Map<String, BigDecimal> range = new HashMap<>(4);
        // Rows must match the item id, the grade index and a known property value; a later row for
        // the same field overwrites an earlier one.
        for (DynamicObject stdData : standard.getDynamicObjectCollection("salarystddata_a")) {
            String field = STD_PROP_FIELDS.get(stdData.getString("standardpropvalue"));
            if (stdData.getLong("salarystditemid_a") == itemId && stdData.getInt("gradeentryindex") == gradeIndex
                    && field != null) {
                range.put(field, stdData.getBigDecimal("stddata"));
            }
        }
        return range.isEmpty() ? null : range;
    }

    private static Map<Long, List<DynamicObject>> queryFileVersions(Collection<Map<String, Object>> rows) {
        // Zero ids are dropped. Every version of each file is loaded, keyed by boid, and left for
        // effectiveVersion to choose from.
        Set<Long> fileIds = rows.stream().map(row -> toLong(row.get("adjfile"))).filter(id -> id != 0L)
            .collect(Collectors.toSet());
        Map<Long, List<DynamicObject>> versionsByFile = new HashMap<>(fileIds.size());
        if (fileIds.isEmpty()) {
            return versionsByFile;
        }
        for (DynamicObject version : new SWCDataServiceHelper("hcdm_adjfileinfo").load(FILE_SELECT,
                new QFilter[] {new QFilter("boid", "in", fileIds)})) {
            versionsByFile.computeIfAbsent(version.getLong("boid"), id -> new ArrayList<>(2)).add(version);
        }
        return versionsByFile;
    }

    /**
     * 日期落在 [bsed, bsled] 内的版本，历史版本优先于当前版本
     */
    private static DynamicObject effectiveVersion(List<DynamicObject> versions, Date date) {
        // A version qualifies when date is not before bsed and, unless bsled is null, not after
        // bsled. Once a non-current version is chosen it stays, while a chosen current version is
        // replaced by any later qualifying one. If current V2 and then historical V1 both qualify,
        // V1 is returned.
        DynamicObject result = null;
        if (versions == null || date == null) {
            return null;
        }
        for (DynamicObject version : versions) {
            if (!SWCDateTimeUtils.dayBefore(date, version.getDate("bsed"))
                    && (version.getDate("bsled") == null || !SWCDateTimeUtils.dayAfter(date, version.getDate("bsled")))
                    && (result == null || result.getBoolean("iscurrentversion"))) {
                result = version;
            }
        }
        return result;
    }

    private static void queryEmpPosOrgRels(Collection<Map<String, Object>> rows, Map<Long, DynamicObject> empPosById,
            Map<Long, DynamicObject> empPosByAssignment) {
        Set<Long> ids = new HashSet<>(16);
        Set<Long> assignmentIds = new HashSet<>(16);
        rows.forEach(row -> {
            ids.add(toLong(row.get("empposorgrel")));
            assignmentIds.add(toLong(row.get("assignment")));
        });
        // One query matches by id or by assignment; both sets include 0 for rows missing either
        // value.
        QFilter filter = new QFilter("id", "in", ids).or(new QFilter("assignment", "in", assignmentIds));
        for (DynamicObject empPos : new SWCDataServiceHelper("hsbs_empposorgrel").load(
                "id,employee,assignment,adminorg,position,job,company,createtime", new QFilter[] {filter}, "createtime desc")) {
            empPosById.put(empPos.getLong("id"), empPos);
            // Records come sorted by createtime descending, so putIfAbsent keeps the newest record
            // for each assignment.
            empPosByAssignment.putIfAbsent(empPos.getLong("assignment.id"), empPos);
        }
    }

    @SuppressWarnings("unchecked")
    private static Set<String> getUserFilledFields(Map<String, Object> commonParams) {
        // When userFilledFields is missing, no field is protected.
        Object fields = commonParams.get("userFilledFields");
        return fields == null ? new HashSet<>(0) : (Set<String>) fields;
    }

    private static void putValue(Map<String, Object> row, Set<String> userFilledFields, String field, long id) {
        // Skips zero ids, and skips user-filled fields that already hold a non-zero value; a
        // user-filled field still at 0 is overwritten.
        if (id == 0L || userFilledFields.contains(field) && toLong(row.get(field)) != 0L) {
            return;
        }
        row.put(field, id);
    }

    /**
     * Every message gets the BIZ_TIPS level; adding the same text again keeps a single entry.
     */
    @SuppressWarnings("unchecked")
    private static void addError(Map<String, Object> row, String msg) {
        ((Map<String, Integer>) row.computeIfAbsent(ERROR_MSGS, key -> new LinkedHashMap<>(2)))
            .put(msg, PersonAdjMsgShowPriority.BIZ_TIPS.getLevel());
    }

    private static long toLong(Object value) {
        // Numbers convert directly, null or empty text gives 0, and any other text goes through
        // Long.parseLong, which throws on non-numeric text.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }
}
