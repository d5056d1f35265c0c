/*
 * Before a pending pay-adjustment bill is pushed to a salary adjustment file, this validator
 * checks each bill that uses adjustment files and has an assignment on its first adjentry row.
 * validate filters the bills, queries existing files by assignment, bill country and org, and
 * splits the bills into those with a file under the same key and those without. A bill with a
 * matching file fails when any matched file's status is neither storage nor audit. A bill without
 * one fails when another file of the same assignment overlaps its period, but only if the enabled
 * uniqueness business rule exists. Only the first entry row of a bill is ever read, and each
 * failure is added as a fatal message on that bill's entity.
 */
package kd.swc.hcdm.opplugin.validator.decadjtemp;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.domain.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.common.constants.DecAdjTempConstants;
import kd.swc.hcdm.common.enums.AdjFileStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪酬待调异动调薪单-前置下推工资调薪档案前校验
 *
 */
public class DecAdjTempPrePushValidator extends SWCDataBaseValidator implements DecAdjTempConstants {

    private static final Log logger = LogFactory.getLog(DecAdjTempPrePushValidator.class);

    /**
     * 任职调薪期间唯一性业务规则库ID
     */
    private static final long ASSIGNMENT_UNIQUE_BIZ_RULE_LIBRARY = 2327540291420056576L;

    @Override
    public void validate() {
        // Both option flags default to "false" when absent; either one set to "true" ends
        // validation before any bill is read.
        String isIgnore = this.getOption().getVariableValue("swcSkipSaveCheck", "false");
        // 跳过全局保存校验
        if (Boolean.parseBoolean(isIgnore)) {
            return;
        }
        String certCheckFail = this.getOption().getVariableValue("certCheckFail", "false");
        // 证书校验失败
        if (Boolean.parseBoolean(certCheckFail)) {
            return;
        }

        ExtendedDataEntity[] extDataEntities = this.getDataEntities();
        if (extDataEntities == null || extDataEntities.length == 0) {
            return;
        }

        // 过滤出需要校验的变更数据
        List<ExtendedDataEntity> needCheckEntities = this.filterNeedCheckEntities(extDataEntities);
        if (needCheckEntities.isEmpty()) {
            return;
        }

        // 根据任职id、薪酬组织+薪酬管理属地唯一键，查询已存在的工资调薪档案
        Map<String, List<DynamicObject>> adjFileGroupMap = this.queryExistAdjFilesByUniqueKey(needCheckEntities);

        // 拆分为两组：有对应唯一键档案的 -> 校验档案状态；没有对应唯一键档案的 -> 校验任职调薪期间冲突
        List<ExtendedDataEntity> changeEntities = new ArrayList<>(needCheckEntities.size());
        List<ExtendedDataEntity> newEntities = new ArrayList<>(needCheckEntities.size());
        // Each bill goes into exactly one group, so it gets either the status check or the overlap
        // check, never both; an empty adjFileGroupMap sends every bill to newEntities.
        for (ExtendedDataEntity extDataEntity : needCheckEntities) {
            DynamicObject billDy = extDataEntity.getDataEntity();
            DynamicObject firstEntry = this.getFirstEntry(billDy);
            if (firstEntry == null) {
                continue;
            }

            String uniqueKey = this.buildUniqueKey(billDy, firstEntry);
            List<DynamicObject> matchedFiles = adjFileGroupMap.get(uniqueKey);
            if (matchedFiles != null && !matchedFiles.isEmpty()) {
                // 已存在对应唯一键的工资调薪档案，走档案状态校验
                changeEntities.add(extDataEntity);
            } else {
                // 不存在对应唯一键的工资调薪档案，走任职调薪期间冲突校验
                newEntities.add(extDataEntity);
            }
        }

        // 变更场景：档案状态不是暂存或已审核 -> 校验报错
        if (!changeEntities.isEmpty()) {
            this.checkAdjFileStatus(changeEntities, adjFileGroupMap);
        }

        // 新增场景：任职调薪期间冲突 -> 校验报错
        if (!newEntities.isEmpty()) {
            this.checkAssignmentTimeOverlap(newEntities);
        }
    }

    /**
     * 过滤出需要校验的变更数据
     *
     * @param extDataEntities 变更数据
     * @return 需要校验的变更数据
     */
    private List<ExtendedDataEntity> filterNeedCheckEntities(ExtendedDataEntity[] extDataEntities) {
        // A bill is kept only when isuseadjfile is true and its first adjentry row has a nonzero
        // assignment id; a bill with no rows yields 0 and is dropped too.
        List<ExtendedDataEntity> result = new ArrayList<>(extDataEntities.length);
        for (ExtendedDataEntity extDataEntity : extDataEntities) {
            DynamicObject billDy = extDataEntity.getDataEntity();
            // 只处理“是否使用工资调薪档案”为true的数据
            if (!billDy.getBoolean("isuseadjfile")) {
                continue;
            }
            // 明细中的任职为空的，不处理
            long assignmentId = this.getAssignmentIdFromEntry(billDy);
            if (assignmentId == 0) {
                continue;
            }
            result.add(extDataEntity);
        }
        return result;
    }

    /**
     * 根据任职id、薪酬组织+薪酬管理属地唯一键，查询已存在的工资调薪档案
     *
     * @param needCheckEntities 需要校验的变更数据
     * @return 已存在的工资调薪档案（key为唯一键）
     */
    private Map<String, List<DynamicObject>> queryExistAdjFilesByUniqueKey(List<ExtendedDataEntity> needCheckEntities) {
        // The three ids are queried as independent sets, so files may come back that pair one
        // bill's assignment with another bill's org or country; grouping by full key and looking
        // up each bill's own key keeps those cross matches out.
        Set<Long> assignmentIds = new HashSet<>(needCheckEntities.size());
        Set<Long> orgIds = new HashSet<>(needCheckEntities.size());
        Set<Long> countryIds = new HashSet<>(needCheckEntities.size());
        for (ExtendedDataEntity extDataEntity : needCheckEntities) {
            DynamicObject billDy = extDataEntity.getDataEntity();
            DynamicObject firstEntry = this.getFirstEntry(billDy);
            if (firstEntry == null) {
                continue;
            }
            assignmentIds.add(firstEntry.getLong("assignment.id"));
            orgIds.add(billDy.getLong("org.id"));
            countryIds.add(billDy.getLong("billcountry.id"));
        }
        if (assignmentIds.isEmpty()) {
            return Collections.emptyMap();
        }

        // Grouping uses the helper's one-argument getUniqueKey on each file, and a bill only finds
        // its files when buildUniqueKey produces the identical string.
        List<DynamicObject> existAdjFiles = SalaryAdjFileServiceHelper.queryAdjFileByUniqueKey(assignmentIds, countryIds, orgIds);
        if (existAdjFiles.isEmpty()) {
            return Collections.emptyMap();
        }

        // 按唯一键分组
        return existAdjFiles.stream()
                .collect(Collectors.groupingBy(SalaryAdjFileServiceHelper::getUniqueKey));
    }

    /**
     * 校验工资调薪档案状态（存在对应唯一键档案的场景）
     */
    private void checkAdjFileStatus(List<ExtendedDataEntity> changeEntities, Map<String, List<DynamicObject>> adjFileGroupMap) {
        // Loaded once for all bills; {0} receives org names, {1} country names and {2} file
        // numbers.
        String statusErrorMsg = ResManager.loadKDString("该人员已存在薪酬管理组织为{0}与薪酬管理属地{1}的档案{2}，且档案状态为已提交，只能对档案状态为暂存、已审核的档案进行操作。", "DecAdjTempPrePushValidator_1", "swc-hcdm-opplugin", new Object[0]);
        for (ExtendedDataEntity extDataEntity : changeEntities) {
            DynamicObject billDy = extDataEntity.getDataEntity();
            DynamicObject firstEntry = this.getFirstEntry(billDy);
            if (firstEntry == null) {
                continue;
            }
            String uniqueKey = this.buildUniqueKey(billDy, firstEntry);
            List<DynamicObject> matchedFiles = adjFileGroupMap.get(uniqueKey);
            if (matchedFiles == null || matchedFiles.isEmpty()) {
                continue;
            }
            // 找出档案状态不是暂存或已审核的档案
            List<DynamicObject> invalidFiles = new ArrayList<>(matchedFiles.size());
            for (DynamicObject matchedFile : matchedFiles) {
                String fileStatus = matchedFile.getString("filestatus");
                // Any status other than the STORAGE or AUDIT code counts as invalid, including a
                // null status, because equals is called on the enum code; with one storage file
                // and one file in another status, only the second is reported.
                if (!(AdjFileStatusEnum.STORAGE.getCode().equals(fileStatus)
                        || AdjFileStatusEnum.AUDIT.getCode().equals(fileStatus))) {
                    invalidFiles.add(matchedFile);
                }
            }
            if (invalidFiles.isEmpty()) {
                continue;
            }
            // 将薪酬组织、薪酬管理属地、档案编号加入提示
            String orgNames = invalidFiles.stream().map(item -> item.getString("org.name"))
                    .distinct().collect(Collectors.joining("、"));
            String countryNames = invalidFiles.stream().map(item -> item.getString("country.name"))
                    .distinct().collect(Collectors.joining("、"));
            // Each list is deduplicated in first-seen order and joined with "、", so two invalid
            // files under the same org show that org name once.
            String fileNumbers = invalidFiles.stream().map(item -> item.getString("number"))
                    .distinct().collect(Collectors.joining("、"));
            // 校验报错
            this.addFatalErrorMessage(extDataEntity, MessageFormat.format(statusErrorMsg, orgNames, countryNames, fileNumbers));
        }
    }

    /**
     * 校验任职调薪期间冲突（不存在对应唯一键档案的场景）
     */
    private void checkAssignmentTimeOverlap(List<ExtendedDataEntity> newEntities) {
        // 对应的业务规则存在且启用时，才校验下面逻辑
        SWCDataServiceHelper bizRuleHelper = new SWCDataServiceHelper("hrcs_bizrule");
        QFilter bizRuleFilter = new QFilter("bizrulelibrary", "=", ASSIGNMENT_UNIQUE_BIZ_RULE_LIBRARY);
        bizRuleFilter.and("enable", "=", "1");
        // Without an enabled rule for this library, new-file bills are not checked at all and
        // pass.
        if (!bizRuleHelper.isExists(new QFilter[]{bizRuleFilter})) {
            return;
        }

        // 收集需要校验的任职ID（按 assignment.id 分组判断冲突）
        Set<Long> assignmentIds = new HashSet<>(newEntities.size());
        for (ExtendedDataEntity extDataEntity : newEntities) {
            long assignmentId = this.getAssignmentIdFromEntry(extDataEntity.getDataEntity());
            if (assignmentId != 0) {
                assignmentIds.add(assignmentId);
            }
        }
        if (assignmentIds.isEmpty()) {
            return;
        }

        // 批量加载这些任职在工资调薪档案中已存在的档案
        Map<Long, List<DynamicObject>> existAdjFileMap = SalaryAdjFileServiceHelper.loadAdjFileByAssignmentId(assignmentIds);
        // When none of the assignments has any file, no bill can conflict, so nothing is reported.
        if (existAdjFileMap.isEmpty()) {
            return;
        }

        // Same placeholder order as the status message: orgs, countries, file numbers.
        String errorMsg = ResManager.loadKDString("该人员已存在薪酬管理组织为{0}与薪酬管理属地{1}的档案{2}，无法重复新增档案。", "DecAdjTempPrePushValidator_0", "swc-hcdm-opplugin", new Object[0]);
        for (ExtendedDataEntity extDataEntity : newEntities) {
            DynamicObject billDy = extDataEntity.getDataEntity();
            DynamicObject firstEntry = this.getFirstEntry(billDy);
            if (firstEntry == null) {
                continue;
            }
            long assignmentId = firstEntry.getLong("assignment.id");
            // Files are matched here by assignment alone, so a file under any org or country for
            // the same person can conflict.
            List<DynamicObject> existAdjFiles = existAdjFileMap.get(assignmentId);
            if (existAdjFiles == null || existAdjFiles.isEmpty()) {
                continue;
            }

            // 当前变更数据的调薪期间
            Date currentBsed = billDy.getDate("billbsed");
            Date currentBsled = billDy.getDate("billbsled");
            // A bill without a start date is not checked; a missing end date is replaced by
            // getMaxBsled so the period is treated as open-ended.
            if (currentBsed == null) {
                continue;
            }
            if (currentBsled == null) {
                currentBsled = SWCDateTimeUtils.getMaxBsled();
            }

            // 找出与当前调薪期间冲突的档案
            List<DynamicObject> overlapFiles = new ArrayList<>(existAdjFiles.size());
            for (DynamicObject existFile : existAdjFiles) {
                Date fileBsed = existFile.getDate("bsed");
                Date fileBsled = existFile.getDate("bsled");
                // An open-ended file likewise runs to getMaxBsled, so it conflicts with any bill
                // period that ends on or after its own start, as far as isDateRangeOverlap treats
                // touching ranges.
                if (fileBsled == null) {
                    fileBsled = SWCDateTimeUtils.getMaxBsled();
                }
                if (SWCDateTimeUtils.isDateRangeOverlap(fileBsed, fileBsled, currentBsed, currentBsled)) {
                    overlapFiles.add(existFile);
                }
            }
            if (overlapFiles.isEmpty()) {
                continue;
            }

            // 拼接冲突的组织、属地、档案编号
            String errMsg = this.buildOverlapErrorMessage(errorMsg, overlapFiles);
            // One message per bill lists every overlapping file, so a bill overlapping two files
            // still gets a single error.
            this.addFatalErrorMessage(extDataEntity, errMsg);
        }
    }

    /**
     * 构建期间冲突的错误提示
     */
    private String buildOverlapErrorMessage(String errorMsg, List<DynamicObject> overlapFiles) {
        // 将去重拼接的薪酬组织、薪酬管理属地、档案编号加入提示
        String orgNames = overlapFiles.stream().map(item -> item.getString("org.name"))
                .distinct().collect(Collectors.joining("、"));
        String countryNames = overlapFiles.stream().map(item -> item.getString("country.name"))
                .distinct().collect(Collectors.joining("、"));
        String fileNumbers = overlapFiles.stream().map(item -> item.getString("number"))
                .distinct().collect(Collectors.joining("、"));
        return MessageFormat.format(errorMsg, orgNames, countryNames, fileNumbers);
    }

    /**
     * 根据单据数据和明细数据构建唯一键
     */
    private String buildUniqueKey(DynamicObject billDy, DynamicObject firstEntry) {
        // Arguments go in the order assignment, country, org, built from the first row and the
        // bill header; changing that order stops every lookup in adjFileGroupMap from matching.
        return SalaryAdjFileServiceHelper.getUniqueKey(
                String.valueOf(firstEntry.getLong("assignment.id")),
                String.valueOf(billDy.getLong("billcountry.id")),
                String.valueOf(billDy.getLong("org.id")));
    }

    /**
     * 从明细分录第一行中获取任职ID
     *
     * @param billDy 单据数据
     * @return 任职ID，无分录时为0
     */
    private long getAssignmentIdFromEntry(DynamicObject billDy) {
        // Only row 0 is read; the assignment on any later adjentry row never affects filtering or
        // checks.
        DynamicObjectCollection entries = billDy.getDynamicObjectCollection("adjentry");
        if (entries == null || entries.isEmpty()) {
            return 0L;
        }
        return entries.get(0).getLong("assignment.id");
    }

    /**
     * 获取明细分录第一行
     */
    private DynamicObject getFirstEntry(DynamicObject billDy) {
        // Returns null for a bill with no rows, and every caller skips such a bill.
        DynamicObjectCollection entries = billDy.getDynamicObjectCollection("adjentry");
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        return entries.get(0);
    }
}
