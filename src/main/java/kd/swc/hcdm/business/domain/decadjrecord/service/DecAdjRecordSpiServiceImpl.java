/*
 * Ends the adjustment records of organizational assignments at given end dates. For each entry in
 * param's data list, it loads the assignment's records and deletes those that start after the end
 * date. Records that are open-ended or end later are cut to the end date, and the cut records are
 * saved. Deletions are collected across all entries and run once after the loop, and the result
 * map reports success together with both id lists.
 */
package kd.swc.hcdm.business.domain.decadjrecord.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.internal.spi.IDecAdjRecordSpiService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 定调薪记录对外服务的实现
 */
public class DecAdjRecordSpiServiceImpl implements IDecAdjRecordSpiService {

    /**
     * 组织分配的定调薪记录在结束日期终止：跨过该日期的记录截止到该日期，此后开始的记录删除
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> terminateByAssignment(Map<String, Object> param) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_decadjrecord");
        List<Long> endedIds = new ArrayList<>(16);
        List<Long> deletedIds = new ArrayList<>(16);
        for (Map<String, Object> data : (List<Map<String, Object>>) param.get("data")) {
            Date endDate = (Date) data.get("endDate");
            DynamicObject[] records = helper.query("id,startdate,enddate",
                new QFilter[] {new QFilter("assignment", "=", data.get("assignmentId"))});
            List<DynamicObject> toEnd = new ArrayList<>(records.length);
            for (DynamicObject record : records) {
                // A record whose start dayAfter reports as later than endDate is only deleted and
                // never cut, so the two branches never both apply to one record.
                if (SWCDateTimeUtils.dayAfter(record.getDate("startdate"), endDate)) {
                    deletedIds.add(record.getLong("id"));
                } else if (record.getDate("enddate") == null
                    || SWCDateTimeUtils.dayAfter(record.getDate("enddate"), endDate)) {
                    // A null end date means the record is open-ended, so it is always cut to
                    // endDate.
                    record.set("enddate", endDate);
                    toEnd.add(record);
                    endedIds.add(record.getLong("id"));
                }
            }
            // Cut records are saved for each data entry in turn, while deletions wait until every
            // entry has been read.
            helper.save(toEnd.toArray(new DynamicObject[0]));
        }
        if (!deletedIds.isEmpty()) {
            helper.deleteByFilter(new QFilter[] {new QFilter("id", "in", deletedIds)});
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("endedIds", endedIds);
        result.put("deletedIds", deletedIds);
        return result;
    }
}
