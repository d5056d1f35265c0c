/*
 * Stops an organisation assignment from being linked to salary adjustment files whose effective
 * periods overlap. validate first groups the batch by assignment id, and repeatCurrentBatch checks
 * batch records against each other. Then SalaryAdjFileServiceHelper loads the stored files for the
 * returned assignment ids, and each record that has not failed yet is checked against them. Both
 * passes add one fatal message per group of overlapping files. buildErrorMessage builds each
 * message from the date ranges, the first overlapping file's number and an operation word that
 * depends on the operation key and on whether the record was loaded from the database.
 */
package kd.swc.hcdm.opplugin.validator.salaryadjfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hcdm.business.domain.salaryadjfile.dao.SalaryAdjFileServiceHelper;

/**
 * <p>
 * 主任职档案入库校验-主任职档案不能存在时间交叉录入
 * </p>
 */
public class AdjFileAssignmentUniqueValidator extends AbstractHRBizRuleBaseValidator {


    /**
     * Name of the option variable that validate sets on every run.
     */
    public static final String ADJ_FILE_ASSIGNMENT_UNIQUE_VALIDATOR_ENABLE = "AdjFileAssignmentUniqueValidatorEnable";

    @Override
    public void validate() {
        // The flag is written to the shared operation option before any check runs, so it is set
        // whether or not errors follow.
        this.getOption().setVariableValue(ADJ_FILE_ASSIGNMENT_UNIQUE_VALIDATOR_ENABLE, "true");
        // Holds the data objects in batch order; repeatCurrentBatch groups this list by assignment
        // id.
        List<DynamicObject> adjFiles = new ArrayList<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject adjFile = dataEntity.getDataEntity();
            adjFiles.add(adjFile);
        }

        String operationName = getOperationName();
        String operateKey = this.getOperateKey();
        String assignmentUniqueErrorMessage = ResManager.loadKDString("该组织分配号%1$s在%2$s已被关联到定调薪档案 %3$s，无法%4$s，请调整后再试。",
                "AdjFileAssignmentUniqueValidator_0",
                "swc-hcdm-opplugin", new Object[0]);
        String newErrorMessage = ResManager.loadKDString("新增",
                "AdjFileAssignmentUniqueValidator_1",
                "swc-hcdm-opplugin", new Object[0]);
        String modifyErrorMessage = ResManager.loadKDString("更新",
                "AdjFileAssignmentUniqueValidator_2",
                "swc-hcdm-opplugin", new Object[0]);

        //当前批次没有分配时间的重复 && 得到校验通过的分配ID
        Set<Long> successAssignmentIds = this.repeatCurrentBatch(adjFiles, operateKey, operationName, assignmentUniqueErrorMessage, newErrorMessage, modifyErrorMessage);

        //归组分配ID的库里存在的档案
        Map<Long, List<DynamicObject>> dbAdjFilesByAssignmentMap = SalaryAdjFileServiceHelper.loadAdjFileByAssignmentId(successAssignmentIds);

        // Second pass: each record is checked against the files already stored for its assignment.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Records already returned by getFalseDataEntities, such as those rejected by the
            // batch pass, are not checked against the stored files.
            if (this.getFalseDataEntities().contains(dataEntity)) {
                continue;
            }
            DynamicObject adjFile = dataEntity.getDataEntity();
            // Only assignments with stored files appear in the loaded map, so a missing entry
            // means there is nothing to compare and the record passes.
            long assignmentId = adjFile.getLong("assignment.id");
            List<DynamicObject> dbAdjFiles = dbAdjFilesByAssignmentMap.get(assignmentId);
            if (dbAdjFiles == null) {
                continue;
            }
            List<DynamicObject> overlapDateAdjFiles = SalaryAdjFileServiceHelper.checkTimesHasOverlap(adjFile, dbAdjFiles);
            if (overlapDateAdjFiles.size() > 0) {
                // Overlapping files are grouped by SalaryAdjFileServiceHelper.getUniqueKey, and
                // one fatal message is added per key. For example, two overlapping rows sharing a
                // key give one message listing both ranges, while two distinct keys give two
                // messages.
                Map<String, List<DynamicObject>> overlapDateAdjFileGroupByBoid = overlapDateAdjFiles.stream().collect(Collectors.groupingBy(SalaryAdjFileServiceHelper::getUniqueKey));
                for (Map.Entry<String, List<DynamicObject>> overlapDateAdjFileGroupByBoidEntry : overlapDateAdjFileGroupByBoid.entrySet()) {
                    this.addFatalErrorMessage(dataEntity, buildErrorMessage(adjFile, operateKey, operationName, assignmentUniqueErrorMessage, newErrorMessage, modifyErrorMessage, overlapDateAdjFileGroupByBoidEntry.getValue()));
                }
            }
        }
    }

    /**
     * 验证当前传入的参数没有重复的分配时间
     *
     * @return 校验通过的分配ID
     */
    private Set<Long> repeatCurrentBatch(List<DynamicObject> adjFiles, String operateKey, String operationName, String assignmentUniqueErrorMessage, String newErrorMessage, String modifyErrorMessage) {

        //当前的重复入库时间校验分配ID和批次的定调薪档案
        Map<Long, List<DynamicObject>> currentParamAdjFilesByAssignmentMap = adjFiles.stream().collect(Collectors.groupingBy(adjFile -> adjFile.getLong("assignment.id")));
        // Every assignment id in the batch ends up in this set, because add is attempted in both
        // branches below. The return value therefore covers the whole batch.
        Set<Long> successAssignmentIds = new HashSet<>(currentParamAdjFilesByAssignmentMap.size());

        // Iterates the validator's entities rather than the adjFiles argument, so the two must
        // describe the same batch.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject adjFile = dataEntity.getDataEntity();
            long assignmentId = adjFile.getLong("assignment.id");
            // The group always exists because it was built from the same entities, and it includes
            // the current record itself.
            List<DynamicObject> currentParamAdjFiles = currentParamAdjFilesByAssignmentMap.get(assignmentId);
            List<DynamicObject> overlapDateAdjFiles = SalaryAdjFileServiceHelper.checkTimesHasOverlap(adjFile, currentParamAdjFiles);
            // For an assignment whose batch records overlap, the first record seen only registers
            // the id and gets no error here. Each later record of that assignment sees add return
            // false and receives the fatal messages.
            if (overlapDateAdjFiles.size() > 0) {
                //重复的ID,不能继续校验库的ID
                if (!successAssignmentIds.add(assignmentId)) {
                    Map<String, List<DynamicObject>> overlapDateAdjFileGroupByBoid = overlapDateAdjFiles.stream().collect(Collectors.groupingBy(SalaryAdjFileServiceHelper::getUniqueKey));
                    for (Map.Entry<String, List<DynamicObject>> overlapDateAdjFileGroupByBoidEntry : overlapDateAdjFileGroupByBoid.entrySet()) {
                        this.addFatalErrorMessage(dataEntity, buildErrorMessage(adjFile, operateKey, operationName, assignmentUniqueErrorMessage, newErrorMessage, modifyErrorMessage, overlapDateAdjFileGroupByBoidEntry.getValue()));
                    }
                }
            } else {
                //不是重复，才进行库的校验
                successAssignmentIds.add(assignmentId);
            }
        }
        // Contains every assignment id from the batch, including those with overlaps inside the
        // batch.
        return successAssignmentIds;
    }

    /**
     * Produces text such as "assignment number, ranges bsed~bsled、bsed~bsled, file number,
     * operation word" by filling the four %n$s slots of the template in order.
     */
    private String buildErrorMessage(DynamicObject adjFile, String operateKey, String operationName, String assignmentUniqueErrorMessage, String newErrorMessage, String modifyErrorMessage, List<DynamicObject> overlapDateAdjFiles) {
        // The list comes from a groupingBy entry, which is never empty, so get(0) always has an
        // element; its number stands for the whole group.
        String overlapDateAdjFileNumber = overlapDateAdjFiles.get(0).getString("number");
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject overlapDateAdjFile : overlapDateAdjFiles) {
            // A separator is appended only when text already exists, so ranges are joined by "、"
            // with none in front of the first.
            if (HRStringUtils.isNotEmpty(stringBuilder.toString())) {
                stringBuilder.append("、");
            }
            stringBuilder.append(HRDateTimeUtils.format(overlapDateAdjFile.getDate("bsed"), "yyyy-MM-dd"));
            stringBuilder.append("~");
            stringBuilder.append(HRDateTimeUtils.format(overlapDateAdjFile.getDate("bsled"), "yyyy-MM-dd"));
        }
        // The effect operation shows its own operation name. Other operations show the update word
        // for records loaded from the database and the add word for new records.
        if (HRStringUtils.equals(operateKey, "donothing_effect")) {
            return String.format(assignmentUniqueErrorMessage, adjFile.get("assignment.number"), stringBuilder.toString(), overlapDateAdjFileNumber, operationName);
        } else if (adjFile.getDataEntityState().getFromDatabase()) {
            return String.format(assignmentUniqueErrorMessage, adjFile.get("assignment.number"), stringBuilder.toString(), overlapDateAdjFileNumber, modifyErrorMessage);
        } else {
            return String.format(assignmentUniqueErrorMessage, adjFile.get("assignment.number"), stringBuilder.toString(), overlapDateAdjFileNumber, newErrorMessage);
        }
    }
}
