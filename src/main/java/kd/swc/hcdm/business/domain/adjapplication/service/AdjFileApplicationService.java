/*
 * Services for salary adjustment files. It fills in names and numbers from employees, deletes
 * records of files, and finds each file's latest disabled version and its latest record start
 * dates. Files are addressed by business object id (boid), but records point to version ids. The
 * record methods therefore first map boids to version ids through hcdm_adjfileinfo.
 */
package kd.swc.hcdm.business.domain.adjapplication.service;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪档案的应用服务
 */
public class AdjFileApplicationService {

    /**
     * 用档案人员补全档案上的姓名和工号
     */
    public void completePersonNameNumber(DynamicObject[] adjFiles) {
        // Null or empty input does nothing.
        if (adjFiles == null || adjFiles.length == 0) {
            return;
        }
        Set<Long> employeeIds = Arrays.stream(adjFiles).map(file -> file.getLong("employee.id"))
            .collect(Collectors.toSet());
        // All employees are read in one query and indexed by id.
        Map<Long, DynamicObject> employees = Arrays.stream(new SWCDataServiceHelper("hsbs_employee")
            .queryOriginalArray("id,name,empnumber", new QFilter[] {new QFilter("id", "in", employeeIds)}))
            .collect(Collectors.toMap(employee -> employee.getLong("id"), employee -> employee));
        for (DynamicObject adjFile : adjFiles) {
            DynamicObject employee = employees.get(adjFile.getLong("employee.id"));
            // Files whose employee is not found keep their current name and number. All changes
            // stay in memory.
            if (employee != null) {
                adjFile.set("name", employee.getString("name"));
                adjFile.set("empnumber", employee.getString("empnumber"));
            }
        }
    }

    /**
     * 删除档案的定调薪记录
     */
    public void deleteDecAdjRecordByFileIds(Set<Long> fileBoIds) {
        if (fileBoIds == null || fileBoIds.isEmpty()) {
            return;
        }
        // Every version of each file is found by boid, so the records of all versions are deleted.
        List<Long> fileIds = Arrays.stream(new SWCDataServiceHelper("hcdm_adjfileinfo")
            .queryOriginalArray("id", new QFilter[] {new QFilter("boid", "in", fileBoIds)}))
            .map(file -> file.getLong("id")).collect(Collectors.toList());
        // The delete is skipped when no version matched.
        if (!fileIds.isEmpty()) {
            new SWCDataServiceHelper("hcdm_decadjrecord").deleteByFilter(
                new QFilter[] {new QFilter("adjfile", "in", fileIds)});
        }
    }

    /**
     * 各档案最近一次失效的版本
     */
    public Map<Long, DynamicObject> getMaxDisableDate(String entityNumber, List<Long> boIds) {
        Map<Long, DynamicObject> result = new HashMap<>(boIds.size());
        if (boIds.isEmpty()) {
            return result;
        }
        // Only versions with filestatus "D" are considered.
        DynamicObject[] disabled = new SWCDataServiceHelper(entityNumber).queryOriginalArray("id,boid,bsed",
            new QFilter[] {new QFilter("boid", "in", boIds), new QFilter("filestatus", "=", "D")});
        for (DynamicObject version : disabled) {
            DynamicObject latest = result.get(version.getLong("boid"));
            // For each boid, the version with the latest bsed is kept, and on equal dates the
            // first one read stays. bsed must be set on disabled versions, because it is compared
            // directly.
            if (latest == null || version.getDate("bsed").after(latest.getDate("bsed"))) {
                result.put(version.getLong("boid"), version);
            }
        }
        return result;
    }

    /**
     * 各档案定调薪记录的最晚生效日期（定调薪方案归属）
     *
     * @param fileBoIds 档案业务对象id
     */
    public Map<Long, Date> getMaxBsedOfRecordForDecType(Set<Long> fileBoIds) {
        Map<Long, Date> result = new HashMap<>(fileBoIds.size());
        for (Map.Entry<Long, Map<Long, Date>> entry : getMaxBsedOfRecord(fileBoIds).entrySet()) {
            // Each file's per-item dates collapse to the single latest date, so items that started
            // in March and in June give June. Files without dated records get no entry.
            entry.getValue().values().stream().max(Date::compareTo).ifPresent(date -> result.put(entry.getKey(), date));
        }
        return result;
    }

    /**
     * 各档案各定调薪项目定调薪记录的最晚生效日期（调薪项目归属）
     *
     * @param fileItemIds key为档案业务对象id，value为定调薪项目id
     */
    public Map<Long, Map<Long, Date>> getMaxBsedOfRecordForAdjType(Map<Long, Set<Long>> fileItemIds) {
        Map<Long, Map<Long, Date>> result = getMaxBsedOfRecord(fileItemIds.keySet());
        // Each file keeps only its requested items, so requesting item {1} for a file that also
        // has item 2 drops item 2. A file left with no items stays in the result as an empty map.
        result.forEach((fileBoId, itemDates) -> itemDates.keySet().retainAll(fileItemIds.get(fileBoId)));
        return result;
    }

    private Map<Long, Map<Long, Date>> getMaxBsedOfRecord(Set<Long> fileBoIds) {
        Map<Long, Map<Long, Date>> result = new HashMap<>(fileBoIds.size());
        // Maps each version id to its boid.
        Map<Long, Long> boIdByFileId = Arrays.stream(new SWCDataServiceHelper("hcdm_adjfileinfo")
            .queryOriginalArray("id,boid", new QFilter[] {new QFilter("boid", "in", fileBoIds)}))
            .collect(Collectors.toMap(file -> file.getLong("id"), file -> file.getLong("boid")));
        // Returns early when no version exists, so no record query runs.
        if (boIdByFileId.isEmpty()) {
            return result;
        }
        for (DynamicObject record : new SWCDataServiceHelper("hcdm_decadjrecord").queryOriginalArray(
            "adjfile,standarditem,startdate", new QFilter[] {new QFilter("adjfile", "in", boIdByFileId.keySet())})) {
            Date startDate = record.getDate("startdate");
            // Records without a start date are ignored.
            if (startDate != null) {
                result.computeIfAbsent(boIdByFileId.get(record.getLong("adjfile")), key -> new HashMap<>(16))
                    .merge(record.getLong("standarditem"), startDate, (a, b) -> a.after(b) ? a : b);
            }
        }
        return result;
    }
}
