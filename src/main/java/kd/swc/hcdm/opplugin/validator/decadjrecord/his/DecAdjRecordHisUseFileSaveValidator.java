/*
 * Validates historical pay-setting records saved with a pay-setting file (adjfile). The file must
 * be filled and belong to the record's employee, and the employment history must belong to that
 * employee too. validate runs the base validator and then checks each entity, adding fatal errors
 * without stopping the batch. validateIsUseFile works on stored records grouped by the
 * item#assignment key from createKey. It reports each initialization record in a disabled file
 * version that the new date range meets in a way other than the two allowed shapes.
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
import kd.swc.hcdm.common.decadjrecord.enums.DecAdjRecordDataSourceEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 校验逻辑:
 * 定调薪档案必填；
 * adjfile.employee.id == hcdm_decadjrecord.employee.id
 * hcdm_decadjrecord.employee.id == empposorgrel.employee.id
 */
public class DecAdjRecordHisUseFileSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            long standardId = entity.getLong("standarditem.id");
            long assignmentId = entity.getLong("assignment.id");

            long adjFileId = entity.getLong("adjfile.id");
            // Without a file the ownership checks below have nothing to compare, so the entity
            // gets only this error and the loop moves on.
            if (adjFileId == 0) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("请填写“定调薪档案”。", "DecAdjRecordHisUseFileSaveValidator_0", "swc-hcdm-opplugin"));
                continue;
            }
            long fileEmployeeId = entity.getLong("adjfile.employee.id");
            long employeeId = entity.getLong("employee.id");
            // Unlike the no-file check, a zero employee id is not exempt: an empty employee with a
            // filled file differs from the file's employee and is reported.
            if (employeeId != fileEmployeeId) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("所填写的档案编号“{0}”不属于该人员，请调整。",
                        "DecAdjRecordHisUseFileSaveValidator_1", "swc-hcdm-opplugin", entity.getString("adjfile.number")));
            }
            DynamicObject empPosOrgRel = entity.getDynamicObject("empposorgrel");
            // The employment-history check runs only when that reference is set; its message shows
            // employee.number and empposorgrel.number.
            if (empPosOrgRel != null && employeeId != empPosOrgRel.getLong("employee.id")) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("填写的员工（{0}）与任职经历（{1}）非同一个员工，请检查核对。", "DecAdjRecordHisUseFileSaveValidator_2",
                        "swc-hcdm-opplugin", entity.getString("employee.number"),
                        entity.getString("empposorgrel.number")));
            }
        }
    }

    /**
     * 校验同标准薪酬项目+任职经历下，失效档案版本中数据来源为“初始化”的定调薪数据不被新数据覆盖。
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
            // The maximum end date is fetched for each entity that has a group and is used only
            // when the entered end date is empty.
            Date maxEffEndDate = TimelineServiceHelper.getSysMaxEffEndDate();
            if (endDate == null) {
                endDate = maxEffEndDate;
                object.set("enddate", endDate);
            }

            for (DynamicObject record : recordList) {
                boolean isEnable = record.getBoolean("adjfilev.enable");
                String dataSource = record.getString("datasource");
                // Only records whose file version is disabled and whose data source is INIT are
                // checked here; all other records are skipped.
                if (isEnable || !DecAdjRecordDataSourceEnum.INIT.getCode().equals(dataSource)) {
                    continue;
                }
                Date recordStartDate = record.getDate("startdate");
                Date recordEndDate = record.getDate("enddate");
                // Two shapes pass: the new start dayAfter the record's end together with the new
                // end dayBefore the record's start, or the new start dayBefore the record's start
                // with the same end day. Example: a stored record from day 5 to 20 with a new
                // range from day 1 to 20 fits the second shape, while day 6 to 20 fits neither and
                // is reported. There is no break, so each conflicting record adds its own error.
                if ((SWCDateTimeUtils.dayAfter(startDate, recordEndDate) && SWCDateTimeUtils.dayBefore(endDate, recordStartDate))
                        || (SWCDateTimeUtils.dayBefore(startDate, recordStartDate) && SWCDateTimeUtils.dayEquals(endDate, recordEndDate))) {
                    continue;
                }
                // 有档场景的定调薪数据不能新增覆盖失效定调薪档案版本的定调薪数据。
                addFatalErrorMessage(entity, ResManager.loadKDString("有档案场景的定调薪数据不能新增覆盖失效定调薪档案版本的定调薪数据。",
                        "DecAdjRecordHisUseFileSaveValidator_3", "swc-hcdm-opplugin"));
            }
        }
    }

    /**
     * The key uses the same item#assignment format as the grouping map, so lookups match for equal
     * ids.
     */
    private static String createKey(DynamicObject dynamicObject) {
        String itemId = dynamicObject.getString("standarditem.id");
        String assignmentId = dynamicObject.getString("assignment.id");
        return String.join("#", itemId, assignmentId);
    }

}
