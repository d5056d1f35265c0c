package kd.swc.hcdm.business.domain.adjapplication.service;

import java.util.Arrays;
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
        if (adjFiles == null || adjFiles.length == 0) {
            return;
        }
        Set<Long> employeeIds = Arrays.stream(adjFiles).map(file -> file.getLong("employee.id"))
            .collect(Collectors.toSet());
        Map<Long, DynamicObject> employees = Arrays.stream(new SWCDataServiceHelper("hsbs_employee")
            .queryOriginalArray("id,name,empnumber", new QFilter[] {new QFilter("id", "in", employeeIds)}))
            .collect(Collectors.toMap(employee -> employee.getLong("id"), employee -> employee));
        for (DynamicObject adjFile : adjFiles) {
            DynamicObject employee = employees.get(adjFile.getLong("employee.id"));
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
        List<Long> fileIds = Arrays.stream(new SWCDataServiceHelper("hcdm_adjfileinfo")
            .queryOriginalArray("id", new QFilter[] {new QFilter("boid", "in", fileBoIds)}))
            .map(file -> file.getLong("id")).collect(Collectors.toList());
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
        DynamicObject[] disabled = new SWCDataServiceHelper(entityNumber).queryOriginalArray("id,boid,bsed",
            new QFilter[] {new QFilter("boid", "in", boIds), new QFilter("filestatus", "=", "D")});
        for (DynamicObject version : disabled) {
            DynamicObject latest = result.get(version.getLong("boid"));
            if (latest == null || version.getDate("bsed").after(latest.getDate("bsed"))) {
                result.put(version.getLong("boid"), version);
            }
        }
        return result;
    }
}
