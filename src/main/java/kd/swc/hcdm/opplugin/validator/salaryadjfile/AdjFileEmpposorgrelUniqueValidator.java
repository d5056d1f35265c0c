/*
 * Rejects salary-adjustment files that link the same empposorgrel record with overlapping
 * effective periods. The check is skipped when the option AdjFileAssignmentUniqueValidatorEnable
 * holds anything other than false. validate first runs repeatCurrentBatch to compare the records
 * inside the submitted batch, which flags all but one record of each overlapping set. It then
 * loads the stored files for the returned ids and compares each record not yet flagged against
 * them. Both passes build their messages through buildErrorMessage, which fills one shared
 * template with the overlapping date ranges, the other file's number and an action word.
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
 * 定调薪档案校验同人同任职时间不能重叠
 */
public class AdjFileEmpposorgrelUniqueValidator extends AbstractHRBizRuleBaseValidator {

    @Override
    public void validate() {
        // 参数值为false（默认）时执行校验
        if (HRStringUtils.equals("false", getOption().getVariableValue(
                "AdjFileAssignmentUniqueValidatorEnable", "false"))) {
            // The raw entities are gathered once so the batch pass can group them by empposorgrel
            // id. dataEntities itself is walked again later so that errors attach to the right
            // ExtendedDataEntity.
            List<DynamicObject> adjFiles = new ArrayList<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject adjFile = dataEntity.getDataEntity();
                adjFiles.add(adjFile);
            }

            // The templates and action words are loaded once here and passed down, so both passes
            // produce every message from the same text.
            String operationName = this.getOperationName();
            String operateKey = getOperateKey();
            // The template takes three positional arguments: the overlapping date ranges, the
            // number of the clashing file, and the action word. buildErrorMessage picks the action
            // word, which is the operation name, update or create.
            String empposorgrelUniqueErrorMessage = ResManager.loadKDString(
                    "该任职在%1$s已被关联到定调薪档案%2$s，无法%3$s，请调整后再试。",
                    "AdjFileEmpposorgrelUniqueValidator_0", "swc-hcdm-opplugin", new Object[0]);
            String newErrorMessage = ResManager.loadKDString("新增", "AdjFileAssignmentUniqueValidator_1",
                    "swc-hcdm-opplugin", new Object[0]);

            String modifyErrorMessage = ResManager.loadKDString("更新", "AdjFileAssignmentUniqueValidator_2",
                    "swc-hcdm-opplugin", new Object[0]);
            // 校验当前批次员工间是否重复
            Set<Long> empposorgrelIds = repeatCurrentBatch(adjFiles, operateKey, operationName,
                    empposorgrelUniqueErrorMessage,
                    newErrorMessage, modifyErrorMessage);
            // 查询当前员工的定调薪档案信息
            Map<Long, List<DynamicObject>> existAdjFiles =
                    SalaryAdjFileServiceHelper.loadAdjFileByEmpposorgrelId(empposorgrelIds);
            // 判重
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // 已经判定重复的数据不再进行同人员任职信息校验
                if (getFalseDataEntities().contains(dataEntity)) {
                    continue;
                }
                DynamicObject adjFile = dataEntity.getDataEntity();
                long empposorgrelId = adjFile.getLong("empposorgrel.id");
                // A null list means no stored file shares this empposorgrel, so the record passes
                // this pass without a message.
                List<DynamicObject> otherAdjFiles = existAdjFiles.get(empposorgrelId);
                if (otherAdjFiles != null) {
                    List<DynamicObject> overlapDateAdjFiles = SalaryAdjFileServiceHelper.checkTimesHasOverlap(adjFile, otherAdjFiles);
                    if (overlapDateAdjFiles.size() > 0) {
                        // 根据档案唯一标识分组
                        Map<String, List<DynamicObject>> overlapDateAdjFileGroupByBoid = overlapDateAdjFiles.stream()
                                .collect(Collectors.groupingBy(SalaryAdjFileServiceHelper::getUniqueKey));
                        // One fatal message is added per unique-key group. A record that overlaps
                        // two different stored files therefore gets two messages, each naming one
                        // file and listing only that file's ranges.
                        for (Map.Entry<String, List<DynamicObject>> overlapDateAdjFileGroupByBoidEntry : overlapDateAdjFileGroupByBoid.entrySet()) {
                            this.addFatalErrorMessage(dataEntity, buildErrorMessage(adjFile, operateKey, operationName,
                                    empposorgrelUniqueErrorMessage,
                                    newErrorMessage,
                                    modifyErrorMessage, overlapDateAdjFileGroupByBoidEntry.getValue()));
                        }
                    }
                }
            }
        }
    }

    /**
     * 当前批次校验相同任职信息不能重叠
     *
     * @param adjFiles 定调薪档案
     * @param operateKey 操作key
     * @param operationName 操作名称
     * @param empposorgrelUniqueErrorMessage 提示信息
     * @param newErrorMessage 新增提示信息
     * @param modifyErrorMessage 编辑提示信息
     * @return 需继续与已有档案比对的任职id
     */
    private Set<Long> repeatCurrentBatch(List<DynamicObject> adjFiles, String operateKey, String operationName,
                                         String empposorgrelUniqueErrorMessage,
                                         String newErrorMessage, String modifyErrorMessage) {
        // Every batch record lands in exactly one group, and that includes the record being
        // checked. Because of this, the lookup of a record's own group below always finds a list.
        Map<Long, List<DynamicObject>> currentParamAdjFilesByEmpposorgrelMap = adjFiles.stream().collect(
                Collectors.groupingBy(adjFile -> adjFile.getLong("empposorgrel.id")));
        // 因为提示规则：若重复则保留其中一个无错误位置，故需要记录当前校验成功的任职id
        Set<Long> successEmpposorgrelIds = new HashSet<>(currentParamAdjFilesByEmpposorgrelMap.size());
        // 记录已有一条重叠档案无错误的任职id
        Set<Long> overlapEmpposorgrelIds = new HashSet<>(currentParamAdjFilesByEmpposorgrelMap.size());
        // Records are walked in the order of dataEntities, and this order decides which record of
        // an overlapping set stays free of errors.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject adjFile = dataEntity.getDataEntity();
            long empposorgrelId = adjFile.getLong("empposorgrel.id");
            // 获取当前批次员工组织关系的信息
            List<DynamicObject> currentParamAdjFiles = currentParamAdjFilesByEmpposorgrelMap.get(empposorgrelId);
            // 判断当前批次是否有重叠数据
            List<DynamicObject> overlapDateAdjFiles = SalaryAdjFileServiceHelper.checkTimesHasOverlap(adjFile,
                    currentParamAdjFiles);
            // add returns false only when an overlapping record of this id was already seen, so the
            // first overlapping record for an id is never flagged and later ones are. Example:
            // three records share an empposorgrel and all their periods overlap; the first passes,
            // and the second and third each get a fatal error.
            if (overlapDateAdjFiles.size() > 0) {
                successEmpposorgrelIds.add(empposorgrelId);
                // 判断校验是否成功过
                if (!overlapEmpposorgrelIds.add(empposorgrelId)) {
                    // 根据档案唯一标识分组
                    Map<String, List<DynamicObject>> overlapDateAdjFileGroupByBoid = overlapDateAdjFiles.stream()
                            .collect(Collectors.groupingBy(SalaryAdjFileServiceHelper::getUniqueKey));
                    for (Map.Entry<String, List<DynamicObject>> overlapDateAdjFileGroupByBoidEntry : overlapDateAdjFileGroupByBoid.entrySet()) {
                        this.addFatalErrorMessage(dataEntity,
                                buildErrorMessage(adjFile, operateKey, operationName, empposorgrelUniqueErrorMessage,
                                        newErrorMessage, modifyErrorMessage, overlapDateAdjFileGroupByBoidEntry.getValue()));
                    }
                }
            } else {
                // 校验成功的放入successEmpposorgrelIds
                successEmpposorgrelIds.add(empposorgrelId);
            }
        }
        // Every id reaches the set on one branch or the other. The result therefore holds every
        // empposorgrel id of the batch, not only the ids of records without errors.
        return successEmpposorgrelIds;
    }

    /**
     * 构造错误信息
     *
     * @param adjFile 定调薪档案
     * @param operateKey 操作key
     * @param operationName 操作名称
     * @param empposorgrelUniqueErrorMessage 提示信息
     * @param newErrorMessage 新增提示信息
     * @param modifyErrorMessage 编辑提示信息
     * @param overlapDateAdjFiles 重复定调薪档案
     * @return 错误信息
     */
    private String buildErrorMessage(DynamicObject adjFile, String operateKey, String operationName,
                                     String empposorgrelUniqueErrorMessage, String newErrorMessage,
                                     String modifyErrorMessage,
                                     List<DynamicObject> overlapDateAdjFiles) {
        // The list is one non-empty unique-key group, so the number of its first element stands
        // for the whole group.
        String overlapDateAdjFileNumber = overlapDateAdjFiles.get(0).getString("number");
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject overlapDateAdjFile : overlapDateAdjFiles) {
            // The separator goes before every range except the first, giving text such as
            // start1~end1、start2~end2.
            if (HRStringUtils.isNotEmpty(stringBuilder.toString())) {
                stringBuilder.append("、");
            }
            stringBuilder.append(HRDateTimeUtils.format(overlapDateAdjFile.getDate("bsed"), "yyyy-MM-dd"));
            stringBuilder.append("~");
            stringBuilder.append(HRDateTimeUtils.format(overlapDateAdjFile.getDate("bsled"), "yyyy-MM-dd"));
        }
        // The effect operation reports its own operation name. Otherwise a record loaded from the
        // database counts as an update, and any other record counts as a create.
        if (HRStringUtils.equals(operateKey, "donothing_effect")) {
            return String.format(empposorgrelUniqueErrorMessage, stringBuilder.toString(), overlapDateAdjFileNumber,
                    operationName);
        } else if (adjFile.getDataEntityState().getFromDatabase()) {
            // 已存在于数据库的为更新
            return String.format(empposorgrelUniqueErrorMessage, stringBuilder.toString(), overlapDateAdjFileNumber,
                    modifyErrorMessage);
        } else {
            return String.format(empposorgrelUniqueErrorMessage, stringBuilder.toString(), overlapDateAdjFileNumber,
                    newErrorMessage);
        }
    }
}
