/*
 * Stand-in for a base module's timeline save, written from its callers in this project; bound on
 * the save operations of a timeline entity, before the plug-ins that read its change info. Records with the same logic key values form
 * one timeline without gaps or overlaps: at the start of the transaction each saved record ends the
 * day before the next record of its timeline starts, and the last one ends at the system maximum
 * end date (a record with an earlier end date of its own keeps it). A stored record starting on
 * the same day as a saved one is replaced: it is flagged isdeleted. The saved records and the
 * stored records whose end date changed are written at once, and the option
 * "timeLineOpChangeInfo" tells the plug-ins after it which ids were saved and which removed.
 */
package kd.hr.hbp.opplugin.web.timeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.domain.model.timeline.TimelineChangeIdInfo;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class TimelineSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        TimelineEntityConf conf = TimelineServiceHelper.queryTimelineEntityConf(billEntityType.getName());
        DynamicObject[] saving = e.getDataEntities();
        if (conf == null || saving.length == 0) {
            return;
        }
        Set<Object> savingIds = new HashSet<>();
        Arrays.stream(saving).forEach(record -> savingIds.add(record.getPkValue()));
        Map<String, List<DynamicObject>> timelines = new LinkedHashMap<>();
        for (DynamicObject stored : DB.loadAll(billEntityType)) {
            if (!savingIds.contains(stored.getPkValue()) && !Boolean.TRUE.equals(stored.get("isdeleted"))) {
                timelines.computeIfAbsent(key(stored, conf), k -> new ArrayList<>()).add(stored);
            }
        }
        Set<DynamicObject> changed = new LinkedHashSet<>(Arrays.asList(saving));
        List<Long> removeIds = new ArrayList<>();
        for (DynamicObject record : saving) {
            List<DynamicObject> timeline = timelines.computeIfAbsent(key(record, conf), k -> new ArrayList<>());
            for (DynamicObject stored : new ArrayList<>(timeline)) {
                if (stored.getPkValue() != null && SWCDateTimeUtils.dayEquals(stored.getDate("startdate"),
                    record.getDate("startdate"))) {
                    stored.set("isdeleted", Boolean.TRUE);
                    DB.save(new DynamicObject[] {stored});
                    removeIds.add(((Number) stored.getPkValue()).longValue());
                    timeline.remove(stored);
                }
            }
            timeline.add(record);
        }
        for (List<DynamicObject> timeline : timelines.values()) {
            timeline.sort(Comparator.comparing(record -> record.getDate("startdate")));
            for (int i = 0; i < timeline.size(); i++) {
                DynamicObject record = timeline.get(i);
                Date end = i + 1 < timeline.size() ? SWCDateTimeUtils.addDay(timeline.get(i + 1).getDate("startdate"), -1)
                    : TimelineServiceHelper.getSysMaxEffEndDate();
                boolean inChange = changed.contains(record) || i + 1 < timeline.size() && changed.contains(timeline.get(i + 1));
                if (inChange && (record.getDate("enddate") == null || SWCDateTimeUtils.dayAfter(record.getDate("enddate"), end))) {
                    record.set("enddate", end);
                    changed.add(record);
                }
            }
        }
        DB.save(changed.toArray(new DynamicObject[0]));
        TimelineChangeIdInfo changeInfo = new TimelineChangeIdInfo();
        List<Long> saveIds = new ArrayList<>();
        changed.forEach(record -> saveIds.add(((Number) record.getPkValue()).longValue()));
        changeInfo.setSaveDataIds(saveIds);
        changeInfo.setRemoveDataIds(removeIds);
        getOption().setVariableValue("timeLineOpChangeInfo", JSON.toJSONString(changeInfo));
    }

    private static String key(DynamicObject record, TimelineEntityConf conf) {
        StringBuilder key = new StringBuilder();
        for (String field : conf.getLogicKey()) {
            Object value = record.get(field);
            key.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value).append('|');
        }
        return key.toString();
    }
}
