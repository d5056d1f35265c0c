/*
 * Checks salary template bills against salary system, salary standard table and amount rules
 * before save. The whole check is skipped when the option swcSkipSaveCheck is "true" or when
 * earlier validators have already recorded errors. Otherwise six checks run in a fixed order over
 * every data entity, and each one adds fatal messages per bill without stopping the others. The
 * system-version and table-item checks each collect IDs from all bills first, make one batch
 * query, and then walk the entries again against the returned maps. getMatchKey links each entry
 * to its match result, so the key built when collecting must equal the key used when reading back.
 */
package kd.swc.hcdm.opplugin.validator.decadjtemp;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hcdm.business.internal.spi.IHcdmCommonSpiService;
import kd.sdk.swc.hcdm.business.internal.spi.IStdTableSpiService;
import kd.sdk.swc.hcdm.common.dto.stdscm.StdScmItemEntity;
import kd.sdk.swc.hcdm.common.dto.stdscm.StdScmItemEntityParam;
import kd.swc.hcdm.business.domain.decadj.common.PersonAdjHelper;
import kd.swc.hcdm.common.applybill.constants.ApplyBillConstants;
import kd.swc.hcdm.common.constants.DecAdjTempConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 定调薪公共数据校验：薪酬标准相关
 */
public final class DecAdjTempCommonValidator extends SWCDataBaseValidator implements DecAdjTempConstants {

    /**
     * Used only to log an empty apply scope in the table-item check.
     */
    private static final Log logger = LogFactory.getLog(DecAdjTempCommonValidator.class);

    /**
     * Numeric field keys on each adjentry row that are compared with the maximum; each key must be
     * a property of the entry type, because its display name is read from that property.
     */
    private static final String[] CHECK_AMOUNT_FIELD_LIMITS = {"amount", "actualamount", "actualrange", "salarypercent", "salaryseeprate"};
    /**
     * Ten to the thirteenth power; a value exactly equal to it is also rejected, because the
     * comparison below uses >= 0.
     */
    private static final BigDecimal AMOUNT_FIELD_MAX_VALUE = new BigDecimal("10000000000000");

    @Override
    public void validate() {

        // Read as a string, so only the exact text "true" skips the checks; "TRUE" or "yes" still
        // runs them.
        String isIgnore = getOption().getVariableValue("swcSkipSaveCheck", "false");
        if ("true".equals(isIgnore)) {
            return;
        }

        // 检查之前的规则出错，就不再运行后续定调薪规则
        List<ValidateResult> validateErrors = getValidateContext().getValidateResults().getValidateErrors();
        // Stopping here means this validator never piles its standard messages on top of failures
        // from earlier rules in the same validation context.
        if (!validateErrors.isEmpty()) {
            return;
        }

        // Later checks still run after an earlier one reports, so one bill can collect several
        // messages from different checks.
        ExtendedDataEntity[] extDataEntities = getDataEntities();

        // 校验薪酬体系版本
        checkMatchStdScmVersion(extDataEntities);

        // 匹配薪酬标准表/薪酬标准表级别范围
        checkMatchStdTableAndRange(extDataEntities);

        // 校验标准表包含组成项目
        checkStdTableContainItem(extDataEntities);

        // 校验开始日期是否大于结束日期
        checkStartEndDate(extDataEntities);

        // 校验金额/比例限制
        checkAmountFieldLimit(extDataEntities);

        // 校验生效日期是否早于薪酬体系生效日期
        checkBsedBeforeStdScmBsed(extDataEntities);

    }

    /**
     * 校验生效日期是否早于薪酬体系生效日期
     */
    private void checkBsedBeforeStdScmBsed(ExtendedDataEntity[] extDataEntities) {
        // 入职、转正、调动时：薪酬体系的最早生效日期晚于对应业务日期，会导致创建档案失败
        String firstBsedMsg = null;
        // Only the onboarding, regularization and transfer entity keys are checked; any other
        // entity returns before the loop. In every message {0} is the system's earliest date and
        // {1} is the business date.
        if ("hcdm_decadjtemp_onbrd".equals(getEntityKey())) {
            //入职：入职日期
            firstBsedMsg = ResManager.loadKDString("薪酬体系的最早生效日期（{0}）晚于入职日期（{1}），会导致创建档案失败，请调整薪酬体系的日期早于或等于入职日期。",
                    "DecAdjTempCommonValidator_6", "swc-hcdm-opplugin", new Object[0]);
        } else if ("hcdm_decadjtemp_reg".equals(getEntityKey())) {
            //转正：转正日期
            firstBsedMsg = ResManager.loadKDString("薪酬体系的最早生效日期（{0}）晚于转正日期（{1}），会导致创建档案失败，请调整薪酬体系的日期早于或等于转正日期。",
                    "DecAdjTempCommonValidator_7", "swc-hcdm-opplugin", new Object[0]);
        } else if ("hcdm_decadjtemp_transfer".equals(getEntityKey())) {
            //调动：调动日期
            firstBsedMsg = ResManager.loadKDString("薪酬体系的最早生效日期（{0}）晚于调动日期（{1}），会导致创建档案失败，请调整薪酬体系的日期早于或等于调动日期。",
                    "DecAdjTempCommonValidator_8", "swc-hcdm-opplugin", new Object[0]);
        } else {
            // No message template applies to this entity, so the date check is not done.
            return;
        }
        for (ExtendedDataEntity extDataEntity : extDataEntities) {
            DynamicObject billDy = extDataEntity.getDataEntity();
            // 非关联薪酬档案 跳过校验
            if (!billDy.getBoolean("isuseadjfile")) {
                continue;
            }
            // 没有关联薪酬体系 跳过校验
            DynamicObject stdScmDy = billDy.getDynamicObject("stdscm");
            if (stdScmDy == null) {
                continue;
            }

            // 获取表头文件生效日期
            Date fileBsed = billDy.getDate("billbsed");
            // Bills without billbsed are skipped. An error is raised only when dayBefore finds the
            // bill date before the system's firstbsed, for example one day earlier; equal dates
            // pass. Both dates are formatted with the firstbsed field format of hcdm_stdscm, so
            // they display alike.
            if (fileBsed != null) {
                Date scmFirstBsed = billDy.getDate("stdscm.firstbsed");
                if (scmFirstBsed != null && SWCDateTimeUtils.dayBefore(fileBsed, scmFirstBsed)) {
                    addFatalErrorMessage(
                        extDataEntity,
                        MessageFormat.format(
                            firstBsedMsg,
                            SWCInteDateTimeUtil.formatDate("hcdm_stdscm", "firstbsed", scmFirstBsed),
                            SWCInteDateTimeUtil.formatDate("hcdm_stdscm", "firstbsed", fileBsed)
                        )
                    );
                }
            }
        }

    }

    /**
     * 校验金额/比例限制
     */
    private void checkAmountFieldLimit(ExtendedDataEntity[] extDataEntities) {
        // {0} is the 1-based row number, {1} is the field's display name and {2} is the maximum.
        String overLimitMsg = ResManager.loadKDString("定调薪信息第{0}行的【{1}】值超出最大值（{2}）。", "DecAdjTempCommonValidator_5", "swc-hcdm-opplugin", new Object[0]);
        for (ExtendedDataEntity extDataEntity : extDataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection("adjentry");
            for (int index = 0; index < dyColl.size(); index++) {
                DynamicObject entryDy = dyColl.get(index);
                for (String fieldKey : CHECK_AMOUNT_FIELD_LIMITS) {
                    BigDecimal fieldValue = entryDy.getBigDecimal(fieldKey);
                    // Null fields are skipped. A row where both amount and actualamount reach the
                    // maximum gets two separate messages, one per field.
                    if (fieldValue != null && fieldValue.compareTo(AMOUNT_FIELD_MAX_VALUE) >= 0) {
                        // The label comes from the entry type's metadata in the current locale, so
                        // the message shows the field caption rather than its key.
                        String fieldName = entryDy.getDataEntityType().getProperties().get(fieldKey).getDisplayName()
                                .getLocaleValue();
                        addFatalErrorMessage(extDataEntity,
                                MessageFormat.format(overLimitMsg, index + 1, fieldName, AMOUNT_FIELD_MAX_VALUE.toString()));
                    }
                }
            }
        }
    }

    /**
     * 定调薪信息的开始日期/结束日期校验
     */
    private void checkStartEndDate(ExtendedDataEntity[] extDataEntities) {
        //{0}：定调薪信息生效日期（{1}）不能大于失效日期（{2}）。
        String invalidDateMsg = ResManager.loadKDString("{0}：定调薪信息生效日期（{1}）不能大于失效日期（{2}）。", "DecAdjTempCommonValidator_4", "swc-hcdm-opplugin", new Object[0]);

        // Each row is checked independently, and a bill gets one message per row where the end
        // date comes before the start date.
        for (ExtendedDataEntity extDataEntity : extDataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection("adjentry");
            for (DynamicObject entryDy : dyColl) {
                Date startDate = entryDy.getDate("startdate");
                Date endDate = entryDy.getDate("enddate");
                // A row missing either date is not checked; equal start and end dates pass,
                // because before() is strict.
                if (startDate != null && endDate != null && endDate.before(startDate)) {
                    addFatalErrorMessage(extDataEntity,
                                         MessageFormat.format(invalidDateMsg,
                                                              entryDy.getString("standarditem.name"),
                                                              SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"),
                                                              SWCDateTimeUtils.format(endDate, "yyyy-MM-dd")));
                }
            }
        }
    }

    /**
     * 校验标准表包含组成项目
     */
    private void checkStdTableContainItem(ExtendedDataEntity[] extDataEntities) {
        // The apply scope is derived from the entity key. When it is empty, no standard matching
        // is possible, so the check only logs and returns.
        String applyScope = PersonAdjHelper.getApplyScope(getEntityKey());
        if (StringUtils.isEmpty(applyScope)) {
            logger.error("applyScope = {}, entityKey = {}", applyScope, getEntityKey());
            return;
        }
        // First pass: gather the table versions already on entries and build one match request per
        // fully referenced entry.
        List<StdScmItemEntityParam> matchStdParamList = new ArrayList<>(10);
        // 收集薪酬标准表版本ID
        Set<Long> stdTableVids = new HashSet<>(16);
        for (ExtendedDataEntity extDataEntity : extDataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            long salaryStructureId = dataEntity.getLong("salarystructure.id");
            DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection("adjentry");
            for (DynamicObject entryDy : dyColl) {
                long stdTableVid = entryDy.getLong("salarystdv.id");
                long stdScmVId = entryDy.getLong("stdscmv.id");
                long itemId = entryDy.getLong("standarditem.id");
                // An ID of zero means the reference is unset, so it is neither queried nor
                // matched.
                if (stdTableVid != 0L) {
                    stdTableVids.add(stdTableVid);
                }
                // An entry without a system version, a salary structure or an item gets no
                // request, so its key is absent from the result and the second pass skips it.
                if (stdScmVId != 0L && salaryStructureId != 0L && itemId != 0L) {
                    matchStdParamList.add(new StdScmItemEntityParam(getMatchKey(dataEntity, entryDy),
                                                                    stdScmVId,
                                                                    salaryStructureId,
                                                                    itemId));
                }
            }
        }
        // 获取标准表VID
        Map<String, StdScmItemEntity> scmItemEntityMap = IHcdmCommonSpiService.get().matchStdScmItemEntity(matchStdParamList, applyScope);
        // Versions found by matching are added to the same set, so a single getSalaryItemIds call
        // covers both entry-chosen and matched versions.
        scmItemEntityMap.forEach((key, value) -> stdTableVids.add(value.getStdTableVid()));
        // 查询标准表版本信息（标准表VID-组成项目ID列表）
        Map<Long, List<Long>> salaryItemIds = IStdTableSpiService.get().getSalaryItemIds(new ArrayList<>(stdTableVids));
        // %1$s is the item name and %2$s is the table version name.
        String itemNotInStdTableMsg = ResManager.loadKDString("%1$s未包含在%2$s中，无法进行标准匹配，请先检查数据。", "DecAdjTempCommonValidator_3", "swc-hcdm-opplugin", new Object[0]);
        for (ExtendedDataEntity extDataEntity : extDataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection("adjentry");
            for (DynamicObject entryDy : dyColl) {
                // Two entries with the same business id and item id produce the same key and read
                // the same match result.
                String matchKey = getMatchKey(dataEntity, entryDy);
                StdScmItemEntity stdScmItemEntity = scmItemEntityMap.get(matchKey);
                // 未匹配到标准，跳过校验
                if (stdScmItemEntity == null) {
                    continue;
                }
                long stdTableVid = entryDy.getLong("salarystdv.id");
                long itemId = entryDy.getLong("standarditem.id");
                // The entry's own salarystdv is tested. The check fails only when that version's
                // item list is known and lacks the item; a version absent from the query result
                // passes.
                if (stdTableVid != 0L && itemId != 0L && salaryItemIds.get(stdTableVid) != null && !salaryItemIds.get(stdTableVid).contains(itemId)) {
                    addFatalErrorMessage(extDataEntity,
                        String.format(Locale.ROOT, itemNotInStdTableMsg,
                            entryDy.getString("standarditem.name"), entryDy.getString("salarystdv.name")));
                }
            }
        }
    }

    /**
     * 校验薪酬体系版本关联
     */
    private void checkMatchStdScmVersion(ExtendedDataEntity[] extDataEntities) {
        // Header system IDs and entry version IDs go into one set, so a single status query serves
        // both lookups from one map.
        Set<Long> stdScmIds = new HashSet<>(16);
        for (ExtendedDataEntity extDataEntity : extDataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObject stdScmDy = dataEntity.getDynamicObject("stdscm");
            // A bill without a header system is skipped entirely, including the versions on its
            // entries.
            if (stdScmDy == null) {
                continue;
            }
            stdScmIds.add(stdScmDy.getLong("id"));
            DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection("adjentry");
            for (DynamicObject entryDy : dyColl) {
                long stdScmVId = entryDy.getLong("stdscmv.id");
                if (stdScmVId != 0L) {
                    stdScmIds.add(stdScmVId);
                }
            }
        }
        // Maps each queried id to its status text; ids not returned read as null below.
        Map<Long, String> stdScmStatus = PersonAdjHelper.queryStdScmStatus(new ArrayList<>(stdScmIds));
        String noStdScmVMsg = ResManager.loadKDString("%1$s未匹配到生效中的薪酬体系版本，无法更新体系相关信息。", "DecAdjTempCommonValidator_2", "swc-hcdm-opplugin", new Object[0]);
        for (ExtendedDataEntity extDataEntity : extDataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObject stdScmDy = dataEntity.getDynamicObject("stdscm");
            if (stdScmDy == null) {
                continue;
            }
            long stdScmBoId = stdScmDy.getLong("id");
            DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection("adjentry");
            List<String> noStdScmVItemNames = new ArrayList<>(10);
            for (DynamicObject entryDy : dyColl) {
                long stdScmVId = entryDy.getLong("stdscmv.id");
                // Null when the entry has no version (id 0) or the version was not returned.
                String dataStatus = stdScmStatus.get(stdScmVId);
                // 体系版本状态为"0"，或已关联版本且【薪酬体系】状态为"0"时记录该项目
                if (!SWCStringUtils.equals(dataStatus, "0")
                        && (stdScmVId == 0L || !SWCStringUtils.equals(stdScmStatus.get(stdScmBoId), "0"))) {
                    // Worked cases: a version with status "0" is recorded; a version with another
                    // status is recorded only if the header system status is "0"; an entry with
                    // version 0 is never recorded, even when the header status is "0".
                    continue;
                }
                noStdScmVItemNames.add(entryDy.getString("standarditem.name"));
            }
            if (!noStdScmVItemNames.isEmpty()) {
                // At most one message per bill, listing all recorded item names joined with "、".
                addFatalErrorMessage(extDataEntity,
                                     String.format(Locale.ROOT, noStdScmVMsg, String.join("、", noStdScmVItemNames)));
            }
        }
    }

    /**
     * 标准表、当前级别校验
     */
    private void checkMatchStdTableAndRange(ExtendedDataEntity[] extDataEntities) {
        String noMatchStdTableMsg = ResManager.loadKDString("%1$s未匹配到生效中的薪酬标准表版本，无法更新薪酬标准相关信息。", "DecAdjTempCommonValidator_0", "swc-hcdm-opplugin", new Object[0]);
        String noMatchRangeMsg = ResManager.loadKDString("%1$s薪酬标准对照属性与人员信息不匹配，请调整薪酬对照属性或人员信息。", "DecAdjTempCommonValidator_1", "swc-hcdm-opplugin", new Object[0]);
        for (ExtendedDataEntity extDataEntity : extDataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection("adjentry");
            List<String> noStdTableItemNames = new ArrayList<>(10);
            List<String> noRangeItemNames = new ArrayList<>(10);
            for (DynamicObject entryDy : dyColl) {
                // Entries of any other match type, including an empty one, are not checked here.
                String matchType = entryDy.getString("matchtype");
                //只校验标准表与当前级别匹配类型
                if (!SWCStringUtils.equals(matchType, ApplyBillConstants.MatchType.PERSON_PROP) && !SWCStringUtils.equals(matchType, ApplyBillConstants.MatchType.STD_DATA_VALUE)) {
                    continue;
                }
                DynamicObject salaryStdDyObj = entryDy.getDynamicObject("salarystdv");
                // A missing table version is reported for both checked match types, and that entry
                // skips the range test.
                if (SWCObjectUtils.isEmpty(salaryStdDyObj)) {
                    noStdTableItemNames.add(entryDy.getString("standarditem.name"));
                    continue;
                }
                String gradeRankRange = entryDy.getString("graderankrange");
                // A grade rank range is required only for PERSON_PROP; a STD_DATA_VALUE entry
                // passes once it has a table version.
                if (SWCStringUtils.isEmpty(gradeRankRange) && SWCStringUtils.equals(matchType, ApplyBillConstants.MatchType.PERSON_PROP)) {
                    noRangeItemNames.add(entryDy.getString("standarditem.name"));
                }
            }
            // A bill can receive both messages, each listing its own item names.
            if (!noStdTableItemNames.isEmpty()) {
                addFatalErrorMessage(extDataEntity, String.format(Locale.ROOT, noMatchStdTableMsg, String.join("、", noStdTableItemNames)));
            }
            if (!noRangeItemNames.isEmpty()) {
                addFatalErrorMessage(extDataEntity, String.format(Locale.ROOT, noMatchRangeMsg, String.join("、", noRangeItemNames)));
            }
        }
    }

    /**
     * 生成薪酬标准匹配Key
     */
    private String getMatchKey(DynamicObject dataEntity, DynamicObject entryDy) {
        // The header field is read as "bussinessid". The key is business id, "#", item id; a null
        // value becomes the text "null", so such entries still get a key.
        String businessId = dataEntity.getString("bussinessid");
        String itemId = entryDy.getString("standarditem.id");
        return businessId + "#" + itemId;
    }

}
