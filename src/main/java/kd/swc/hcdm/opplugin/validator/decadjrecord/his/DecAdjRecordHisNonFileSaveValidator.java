/*
 * Checks, when a historical pay-setting record without a file is saved, that the entered employee
 * and the employee of the chosen employment history (empposorgrel) are the same person. validate
 * runs the base validator first and then adds one fatal error per mismatching entity.
 * validateIsUseFile takes stored records grouped by the item#assignment key that createKey builds.
 * It rejects an entity when any record in its group is tied to a file.
 */
package kd.swc.hcdm.opplugin.validator.decadjrecord.his;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class DecAdjRecordHisNonFileSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] entities = getDataEntities();

        for (ExtendedDataEntity entity : entities) {
            DynamicObject dataEntity = entity.getDataEntity();
            long employeeId = dataEntity.getLong("employee.id");
            long empPosEmployeeId = dataEntity.getLong("empposorgrel.employee.id");
            // An id of 0 on either side means that field is empty, and the comparison is then
            // skipped, so a record with only one of the two filled passes.
            if (employeeId != 0 && empPosEmployeeId != 0 && employeeId != empPosEmployeeId) {
                addFatalErrorMessage(entity, ResManager.loadKDString("填写的员工（{0}）与任职经历（{1}）非同一个员工，请检查核对。", "DecAdjRecordHisNonFileSaveValidator_0",
                        "swc-hcdm-opplugin", dataEntity.getString("employee.empnumber"),
                        dataEntity.getString("empposorgrel.number")));
            }
        }
    }

    /**
     * 无档案定调薪校验。
     */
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
            // An empty end date is replaced by the system maximum and stored back into the entity
            // before the records are scanned.
            if (endDate == null) {
                endDate = TimelineServiceHelper.getSysMaxEffEndDate();
                object.set("enddate", endDate);
            }

            for (DynamicObject record : recordList) {
                long oldFileId = record.getLong("adjfile.id");
                // Stored records without a file (adjfile id 0) are allowed; the first record with
                // a file produces the error, and break keeps it to one message per entity.
                if (oldFileId == 0) {
                    continue;
                }
                addFatalErrorMessage(entity, ResManager.loadKDString("无档案场景不能修改有档案的定调薪数据。",
                        "DecAdjRecordHisUseFileSaveValidator_1", "swc-hcdm-opplugin"));
                break;
            }
        }
    }

    /**
     * Joins the standarditem.id and assignment.id strings with #, the same format used to group
     * the stored records.
     */
    private static String createKey(DynamicObject dynamicObject) {
        String itemId = dynamicObject.getString("standarditem.id");
        String assignmentId = dynamicObject.getString("assignment.id");
        return String.join("#", itemId, assignmentId);
    }

}
