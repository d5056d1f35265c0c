/*
 * Queries and maintains adjustment file records, where a file is identified by the key
 * assignment_country_org. Lookups by assignment or employee position relation skip files in status
 * D or E, while queryAdjFileByUniqueKey reads files in any status. Other methods find files whose
 * validity periods overlap, collect unapproved application bills that reference files, and split a
 * current version at a date into a history version and the current one.
 */
package kd.swc.hcdm.business.domain.salaryadjfile.dao;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 定调薪档案的数据服务
 */
public class SalaryAdjFileServiceHelper {

    private static final String ADJ_FILE = "hcdm_adjfileinfo";

    /**
     * Columns selected by each query in this class; callers reading other fields from these
     * results depend on them being listed here.
     */
    private static final String UNIQUE_FIELDS = "id,boid,number,bsed,bsled,filestatus,assignment,country,org,empposorgrel";

    /** 终止、已失效的档案不再占用组织分配 */
    private static final List<String> INVALID_STATUS = Arrays.asList("D", "E");

    /**
     * Assignment 1, country 2 and org 3 give the key "1_2_3".
     */
    public static String getUniqueKey(DynamicObject adjFile) {
        return getUniqueKey(String.valueOf(adjFile.getLong("assignment.id")),
            String.valueOf(adjFile.getLong("country.id")), String.valueOf(adjFile.getLong("org.id")));
    }

    public static String getUniqueKey(String assignmentId, String countryId, String orgId) {
        return assignmentId + "_" + countryId + "_" + orgId;
    }

    /**
     * 已存在的、与传入档案唯一键相同的档案，按唯一键分组
     */
    public static Map<String, DynamicObject> isExistAdjFile(List<DynamicObject> adjFiles) {
        Map<String, DynamicObject> existMap = new HashMap<>(adjFiles.size());
        if (adjFiles.isEmpty()) {
            return existMap;
        }
        Set<String> keys = adjFiles.stream().map(SalaryAdjFileServiceHelper::getUniqueKey).collect(Collectors.toSet());
        Set<Long> assignmentIds = adjFiles.stream().map(file -> file.getLong("assignment.id")).collect(Collectors.toSet());
        // Only assignment ids go into the query, and the country and org parts of the key are
        // matched in memory.
        for (DynamicObject stored : queryValidFiles(new QFilter("assignment", "in", assignmentIds))) {
            String key = getUniqueKey(stored);
            if (keys.contains(key)) {
                // When several valid stored files share a key, the first one returned by the query
                // is kept.
                existMap.putIfAbsent(key, stored);
            }
        }
        return existMap;
    }

    /**
     * 组织分配、薪酬管理属地、薪酬管理组织在给定范围内的档案（任意档案状态）
     */
    public static List<DynamicObject> queryAdjFileByUniqueKey(Set<Long> assignmentIds, Set<Long> countryIds,
        Set<Long> orgIds) {
        // Each column is filtered on its own, so asking for the pairs (1,2,3) and (4,5,6) can also
        // return a file keyed 1_5_3.
        return Arrays.asList(new SWCDataServiceHelper(ADJ_FILE).query(UNIQUE_FIELDS, new QFilter[] {
            new QFilter("assignment", "in", assignmentIds), new QFilter("country", "in", countryIds),
            new QFilter("org", "in", orgIds)}));
    }

    /**
     * Groups valid files by assignment id; an assignment without a valid file gets no key.
     */
    public static Map<Long, List<DynamicObject>> loadAdjFileByAssignmentId(Set<Long> assignmentIds) {
        return queryValidFiles(new QFilter("assignment", "in", assignmentIds)).stream()
            .collect(Collectors.groupingBy(file -> file.getLong("assignment.id")));
    }

    public static Map<Long, List<DynamicObject>> loadAdjFileByEmpposorgrelId(Set<Long> empposorgrelIds) {
        return queryValidFiles(new QFilter("empposorgrel", "in", empposorgrelIds)).stream()
            .collect(Collectors.groupingBy(file -> file.getLong("empposorgrel.id")));
    }

    private static List<DynamicObject> queryValidFiles(QFilter filter) {
        // Files in status D or E are excluded from every lookup that goes through this method.
        QFilter statusFilter = new QFilter("filestatus", "not in", INVALID_STATUS);
        return Arrays.asList(new SWCDataServiceHelper(ADJ_FILE).query(UNIQUE_FIELDS,
            new QFilter[] {filter, statusFilter}));
    }

    /**
     * 与档案的生效区间重叠的其他档案；同一档案（自身及其各版本）不算
     */
    public static List<DynamicObject> checkTimesHasOverlap(DynamicObject adjFile, List<DynamicObject> otherAdjFiles) {
        List<DynamicObject> overlaps = new ArrayList<>(otherAdjFiles.size());
        long id = adjFile.getLong("id");
        long boid = adjFile.getLong("boid");
        Date bsed = adjFile.getDate("bsed");
        Date bsled = bsledOrMax(adjFile);
        for (DynamicObject other : otherAdjFiles) {
            // Skipped here are the same object, a row with the same non-zero id, and any version
            // sharing the non-zero boid; a zero id or boid matches nothing.
            if (other == adjFile || id != 0L && other.getLong("id") == id
                || boid != 0L && other.getLong("boid") == boid) {
                continue;
            }
            // Open ends use the maximum date, so a file starting day 1 with no end overlaps
            // another from day 50 to day 60.
            if (SWCDateTimeUtils.isDateRangeOverlap(bsed, bsled, other.getDate("bsed"), bsledOrMax(other))) {
                overlaps.add(other);
            }
        }
        return overlaps;
    }

    private static Date bsledOrMax(DynamicObject adjFile) {
        Date bsled = adjFile.getDate("bsled");
        return bsled == null ? SWCDateTimeUtils.getMaxBsled() : bsled;
    }

    /**
     * 档案被未审核的定调薪申请单引用的提示，键 apprBillRelateLog：档案id -> 提示
     */
    public static Map<String, Map<Long, String>> buildAdjFileRelateLog(Set<Long> fileIds, String opName) {
        Map<Long, Set<String>> billNosByFile = new LinkedHashMap<>(fileIds.size());
        // Every bill not in status C is read and then matched in memory against fileIds, one row
        // per bill entry.
        QFilter statusFilter = new QFilter("billstatus", "!=", "C");
        for (DynamicObject row : new SWCDataServiceHelper("hcdm_applybill")
            .queryOriginalArray("billno,applybillent.adjfile", new QFilter[] {statusFilter})) {
            long fileId = row.getLong("applybillent.adjfile");
            if (fileIds.contains(fileId)) {
                // The LinkedHashSet keeps each bill number once per file, in query order, even
                // when a bill references the file in several entries.
                billNosByFile.computeIfAbsent(fileId, key -> new LinkedHashSet<>()).add(row.getString("billno"));
            }
        }
        String tpl = ResManager.loadKDString("已被定调薪申请单{0}引用，无法{1}。", "SalaryAdjFileServiceHelper_0",
            "swc-hcdm-business");
        Map<Long, String> apprBillRelateLog = new HashMap<>(billNosByFile.size());
        // Bills X1 and X2 on file 7 with opName "delete" give file 7 the template filled with
        // "X1、X2" and "delete".
        billNosByFile.forEach((fileId, billNos) -> apprBillRelateLog.put(fileId,
            MessageFormat.format(tpl, String.join("、", billNos), opName)));
        // The outer map always has the single key apprBillRelateLog and cannot be modified; files
        // without such bills are absent from the inner map.
        return Collections.singletonMap("apprBillRelateLog", apprBillRelateLog);
    }

    /**
     * 在日期处拆分档案的当前版本：此前的部分存为历史版本，当前版本自该日期起失效（disable）或重新生效；
     * 日期晚于当前版本的失效日期时不拆分
     */
    public static void enableToHis(String entityNumber, Set<Long> boIds, Date date, boolean disable) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        DynamicObject[] currents = helper.loadDynamicObjectArray(new QFilter[] {
            new QFilter("boid", "in", boIds), new QFilter("iscurrentversion", "=", "1")});
        List<DynamicObject> toSave = new ArrayList<>(currents.length * 2);
        for (DynamicObject current : currents) {
            // A version valid from day 1 to day 100 that is split at day 40 leaves a history
            // version from day 1 to day 39 and a current version from day 40.
            if (SWCDateTimeUtils.dayAfter(date, current.getDate("bsed"))
                && !SWCDateTimeUtils.dayAfter(date, current.getDate("bsled"))) {
                DynamicObject history = helper.generateEmptyDynamicObject();
                // Every property is copied, so the history keeps all data of the current version;
                // only bsled, iscurrentversion and sourcevid are changed afterwards.
                for (IDataEntityProperty property : current.getDataEntityType().getProperties()) {
                    history.set(property.getName(), current.get(property.getName()));
                }
                history.set("bsled", SWCDateTimeUtils.addDay(date, -1L));
                history.set("iscurrentversion", Boolean.FALSE);
                history.set("sourcevid", current.getLong("id"));
                toSave.add(history);
                current.set("bsed", date);
            }
            // The status is set on every loaded current version, whether or not it was split: D
            // when disabling, C otherwise.
            current.set("filestatus", disable ? "D" : "C");
            toSave.add(current);
        }
        helper.save(toSave.toArray(new DynamicObject[0]));
    }
}
