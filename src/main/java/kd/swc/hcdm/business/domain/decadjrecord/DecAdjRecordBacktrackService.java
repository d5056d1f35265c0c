/*
 * Creates one retro event for each record that has a matching salary file, dated from the record's
 * start date, and saves all the events in a single batch.
 */
package kd.swc.hcdm.business.domain.decadjrecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪记录回溯：记录变动后为所匹配的薪资档案登记回溯事件，自记录生效日期起重新核算
 */
public class DecAdjRecordBacktrackService {

    public void createRetroEvent(DynamicObject[] records, Map<Long, DynamicObject> salaryFileMap) {
        SWCDataServiceHelper eventHelper = new SWCDataServiceHelper("hsas_retroevent");
        List<DynamicObject> events = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            // salaryFileMap is keyed by record id, and a record without a file produces no event.
            DynamicObject salaryFile = salaryFileMap.get(record.getLong("id"));
            if (salaryFile == null) {
                continue;
            }
            DynamicObject event = eventHelper.generateEmptyDynamicObject();
            event.set("salaryfile", salaryFile);
            event.set("decadjrecordid", record.getLong("id"));
            event.set("retrodate", record.getDate("startdate"));
            event.set("createtime", new Date());
            events.add(event);
        }
        // An empty batch is not saved, so a call in which no record matches a file writes nothing.
        if (!events.isEmpty()) {
            eventHelper.save(events.toArray(new DynamicObject[0]));
        }
    }
}
