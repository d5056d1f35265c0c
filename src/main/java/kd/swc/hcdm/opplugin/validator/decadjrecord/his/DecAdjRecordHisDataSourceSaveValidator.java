/*
 * Rejects saving a historical pay-setting record when another stored record for the same standard
 * item and assignment has a start date that the new date range does not lie wholly before.
 * validate collects the item, assignment and record ids of the whole batch. It then runs one query
 * for other non-deleted records outside the init and revision data sources and groups them by an
 * item#assignment key. validateIsUseFile walks the batch again and looks up each entity's group by
 * the same key. It adds at most one fatal error per entity, naming the earliest conflicting start
 * date.
 */
package kd.swc.hcdm.opplugin.validator.decadjrecord.his;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.swc.hcdm.common.decadjrecord.enums.DecAdjRecordDataSourceEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class DecAdjRecordHisDataSourceSaveValidator extends AbstractHRBizRuleBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        List<Long> itemIdList = new ArrayList<>(dataEntities.length);
        List<Long> assignmentIdList = new ArrayList<>(dataEntities.length);
        List<Long> recordIdList = new ArrayList<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            long itemId = entity.getLong("standarditem.id");
            long assignmentId = entity.getLong("assignment.id");
            itemIdList.add(itemId);
            assignmentIdList.add(assignmentId);
            // The ids of the records being saved are collected so that the query excludes them,
            // and a record is never compared with its own stored copy.
            recordIdList.add(entity.getLong("id"));
        }

        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hcdm_decadjrecord");
        // The item and assignment filters are separate in-lists, so a row can match one entity's
        // item and another entity's assignment; the exact item#assignment grouping below keeps
        // such a row from being checked against the wrong entity.
        DynamicObject[] dynamicObjects = recordHelper.queryOriginalArray(
                "standarditem.id,assignment.id,"
                        + "datasource,"
                        + "adjfilev.id,adjfilev.enable,"
                        + "adjfile.id,adjfile.filestatus,"
                        + "startdate,enddate",
                new QFilter[]{
                        new QFilter("standarditem.id", "in", itemIdList),
                        new QFilter("assignment.id", "in", assignmentIdList),
                        new QFilter("isdeleted", "=", "0"),
                        new QFilter("id", "not in", recordIdList),
                        new QFilter("datasource", "not in", new String[]{DecAdjRecordDataSourceEnum.INIT.getCode(), DecAdjRecordDataSourceEnum.REVISION.getCode()})
                }
        );
        // With no other records nothing can conflict, so no error is added and no end date is
        // defaulted.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        Map<String, List<DynamicObject>> groupRecordMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String key = createKey(dynamicObject);
            List<DynamicObject> tempList = groupRecordMap.computeIfAbsent(key, item -> new ArrayList<>(10));
            tempList.add(dynamicObject);
        }

        validateIsUseFile(groupRecordMap);
    }

    private void validateIsUseFile(Map<String, List<DynamicObject>> groupRecordMap) {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject object = entity.getDataEntity();
            String key = createKey(object);
            List<DynamicObject> recordList = groupRecordMap.get(key);
            if (CollectionUtils.isEmpty(recordList)) {
                continue;
            }

            Date startDate = object.getDate("startdate");
            Date endDate = object.getDate("enddate");
            // An empty end date is replaced by the system maximum effective end date and written
            // back into the entity, so the saved record carries it; this happens only for entities
            // that have a group.
            if (endDate == null) {
                endDate = TimelineServiceHelper.getSysMaxEffEndDate();
                object.set("enddate", endDate);
            }

            Date conflictStartDate = null;
            for (DynamicObject record : recordList) {
                long adjFileVId = record.getLong("adjfilev.id");
                // A record with no file version (id 0) is always checked; a record tied to a
                // version is checked only while that version is enabled.
                if (adjFileVId != 0) {
                    boolean isEnable = record.getBoolean("adjfilev.enable");
                    if (!isEnable) {
                        continue;
                    }
                }
                Date recordStartDate = record.getDate("startdate");
                // A record is ignored when both the new start and the new end are dayBefore its
                // start, or when an already found start date is not later than this one, so
                // conflictStartDate ends as the earliest conflicting start. Example: new range day 1 to
                // 20, records starting on day 10 and then day 5: conflictStartDate becomes 10, then 5.
                if ((SWCDateTimeUtils.dayBefore(startDate, recordStartDate) && SWCDateTimeUtils.dayBefore(endDate, recordStartDate))
                        || (conflictStartDate != null && !SWCDateTimeUtils.dayBefore(recordStartDate, conflictStartDate))) {
                    continue;
                }
                conflictStartDate = recordStartDate;
            }
            if (conflictStartDate != null) {
                // The message arguments are the standard item name, the new start, the new end
                // (possibly defaulted) and the earliest conflicting start.
                addFatalErrorMessage(entity, ResManager.loadKDString("该人员{0}本次定调薪生失效日期（{1}~{2}）需早于上一次定调薪生效日期（{3}）。", "DecAdjRecordHisDataSourceSaveValidator_0",
                        "swc-hcdm-opplugin", object.getString("standarditem.name"),
                        SWCDateTimeUtils.formatDate(startDate), SWCDateTimeUtils.formatDate(endDate),
                        SWCDateTimeUtils.formatDate(conflictStartDate)));
            }
        }
    }

    /**
     * Stored rows and batch entities build the key through the same getString calls, so equal ids
     * give equal keys.
     */
    private static String createKey(DynamicObject dynamicObject) {
        String itemId = dynamicObject.getString("standarditem.id");
        String assignmentId = dynamicObject.getString("assignment.id");
        return String.join("#", itemId, assignmentId);
    }

}
