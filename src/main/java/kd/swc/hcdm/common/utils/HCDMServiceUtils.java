/*
 * Matches each request (an assignment, a date and a record id) to that assignment's salary files
 * valid on the date. It loads every candidate file in one call and returns one result map per
 * request, in request order.
 */
package kd.swc.hcdm.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 定调薪与薪资核算之间的服务
 */
public class HCDMServiceUtils {

    private HCDMServiceUtils() {
    }

    /**
     * 按任职匹配在日期当天有效的薪资档案，每个入参返回一个结果：decAdjRecordId 与 matchSalaryFileBos（可为空）
     */
    public static List<Map<String, Object>> matchSalaryFile(List<Map<String, Object>> params) {
        // Each param must hold a Long under "assignmentId"; any other type fails this cast.
        List<Long> assignmentIds = params.stream().map(param -> (Long) param.get("assignmentId"))
                .collect(Collectors.toList());
        DynamicObject[] salaryFiles = new SWCDataServiceHelper("hsas_salaryfile").load(
                "id,number,employee,assignment,startdate,enddate", new QFilter[] {new QFilter("assignment", "in", assignmentIds)});
        List<Map<String, Object>> results = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            Long assignmentId = (Long) param.get("assignmentId");
            // "endDate" is the date to match on; when it is null nothing matches and the list
            // stays empty.
            Date date = (Date) param.get("endDate");
            List<DynamicObject> matched = new ArrayList<>(1);
            for (DynamicObject salaryFile : salaryFiles) {
                // The long is compared with the Long by unboxing, so equal ids match. The date
                // must not be dayBefore startdate and, unless enddate is null, must not be
                // dayAfter enddate; a null enddate leaves the range open.
                if (salaryFile.getLong("assignment.id") == assignmentId && date != null
                        && !SWCDateTimeUtils.dayBefore(date, salaryFile.getDate("startdate"))
                        && (salaryFile.getDate("enddate") == null || !SWCDateTimeUtils.dayAfter(date, salaryFile.getDate("enddate")))) {
                    // Several files may match one request, and all of them are kept.
                    matched.add(salaryFile);
                }
            }
            Map<String, Object> result = new HashMap<>(4);
            result.put("decAdjRecordId", param.get("decAdjRecordId"));
            result.put("matchSalaryFileBos", matched);
            results.add(result);
        }
        return results;
    }
}
