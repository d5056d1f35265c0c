/*
 * Validates candidate salary-decision application bills on save, submit, submit-and-effect and
 * workflow validation, and stops at the first failing check for each bill. Before the per-bill
 * loop it loads shared data once: adjustment-file match results, existing files that may overlap,
 * onboarding records, the salary-scheme ids a data rule allows, and the globally shared salary
 * structures. Each bill then runs a chain: grade-rank ranges, salary structure and scheme
 * permission, file match and overlap, entry and effective dates, scheme checks, detail dates, and
 * detail start and end dates. Missing details, structure and permission problems record fatal
 * errors.
 */
package kd.swc.hcdm.opplugin.validator.canddecapprbill;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sdk.swc.hcdm.common.enums.StdScmMatchTypeEnum;
import kd.swc.hcdm.business.domain.adjapprbill.matchbsed.ShowMatchTipHelper;
import kd.swc.hcdm.business.domain.adjapprbill.matchbsed.ShowMatchTipVo;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateDecApprovalBillServiceHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.domain.canddecapprbill.syncfile.CandidateSetSalApplyService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.model.ValidateResult;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CandidateNormalValidator extends SWCDataBaseValidator {

    private static final Log LOGGER = LogFactory.getLog(CandidateNormalValidator.class);
    private static final String SWC_HCDM_OPPLUGIN = "swc-hcdm-opplugin";
    /**
     * Only these operation keys trigger validation; any other key makes validate return at once.
     */
    private static final Set<String> operateKeys = ImmutableSetUtil.of("save", "submit", "submiteffect", "donothing_wfvalidate");

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        // When the option variable swcSkipSaveCheck is the string "true", every check is skipped;
        // any other value keeps them, and a missing value defaults to "false".
        String isIgnore = getOption().getVariableValue("swcSkipSaveCheck", "false");
        if (!operateKeys.contains(operateKey)
                || ArrayUtils.isEmpty(getDataEntities())
                || "true".equals(isIgnore)) {
            return;
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();

        // 匹配生效的调薪档案，并回写匹配信息
        List<DynamicObject> applys = Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toCollection(() -> Lists.newArrayListWithExpectedSize(this.getDataEntities().length)));
        // Matches each bill to an effective adjustment file and writes the match info back onto
        // the bills. The resulting map is keyed by the same DynamicObject instances collected in
        // applys, and matchAdjFile later looks bills up by those instances, so the bills must not
        // be replaced between these calls.
        Map<DynamicObject, Map<String, String>> matchMsgMap = CandidateSetSalApplyService.matchAndSetExistFile(applys, false, operateKey);
        // Bills are indexed by id; if two bills share an id, the merge function keeps the later
        // one, so only that one reaches the overlap lookup.
        Map<Long, DynamicObject> applyIdMap = Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (oldValue, newValue) -> newValue));
        // Maps a bill id to an existing file that may overlap it; checkRepeatAdjFile uses this
        // only for bills with no linked adjfile.
        Map<Long, DynamicObject> candSetSalApplIdToAdjFileMap = CandidateDecApprovalBillServiceHelper.getValidateRepeatAdjFileMap(applyIdMap.values().toArray(new DynamicObject[0]));
        LOGGER.info("CandidateValidator resultMap1 values dy ids is [{}]", candSetSalApplIdToAdjFileMap.values().stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        Set<Long> onBrdInfoIdSet = new HashSet<>(dataEntities.length);
        applyIdMap.values().forEach(dy -> onBrdInfoIdSet.add(dy.getLong("onbrdinfo.id")));
        String checkRightAppId = getCheckRightAppId("0VO5EV13=I9W");
        // Loads the onboarding records for all bills in one query, with only the id, entry date
        // and enroll status fields, keyed by onboarding id.
        Map<Long, DynamicObject> onBrdBillMap = CandidateSetSalApplyHelper.getOnBrdBillSelectPropsById("id,ba_e_entrydate,enrollstatus", onBrdInfoIdSet);
        QFilter dataRuleForBdProp;
        Set<Long> hasDataRuleIds = null;
        // A null data rule means no scheme restriction applies, so hasDataRuleIds stays null and
        // the scheme-permission check in checkStdScmAndSalaryStructureInfo is skipped. Otherwise
        // the rule is narrowed to schemes with status C and enable 1, and the allowed ids are
        // collected.
        if ((dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(checkRightAppId, "hcdm_canddecapprbill", "stdscm")) != null) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_stdscm");
            dataRuleForBdProp.and("status", "=", "C");
            dataRuleForBdProp.and("enable", "=", "1");
            DynamicObject[] stdScmDys = helper.load("id", dataRuleForBdProp.toArray());
            hasDataRuleIds = Arrays.stream(stdScmDys)
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toCollection(() -> new HashSet<>(stdScmDys.length)));
        }
        // Cache from org id to usable salary-structure ids, filled lazily by
        // checkStdScmAndSalaryStructureInfo so each org is queried once per validate call.
        Map<Long, Set<Long>> orgAndSalaryStructureMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        Set<Long> globalShareSalaryStructureIdSet = CandidateSetSalApplyHelper.getGlobalShareSalaryStructureIdSet(checkRightAppId);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObject onBrdInfoDy = onBrdBillMap.get(dynamicObject.getLong("onbrdinfo.id"));
            // Only bills loaded from the database or not flagged isdraft are checked; a new draft
            // bill passes with no checks at all.
            if (dynamicObject.getDataEntityState().getFromDatabase() || !dynamicObject.getBoolean("isdraft")) {
                // The checks are nested so a later check runs only when the earlier ones pass.
                // checkIsMatchGradeRankRange returns true on success, while the other check
                // methods here return true on failure.
                if (checkIsMatchGradeRankRange(dataEntity)) {
                    if (!checkStdScmAndSalaryStructureInfo(dataEntity, orgAndSalaryStructureMap, hasDataRuleIds, globalShareSalaryStructureIdSet)) {
                        if (!matchAdjFile(matchMsgMap, dataEntity, dynamicObject) && !checkRepeatAdjFile(candSetSalApplIdToAdjFileMap, dataEntity, dynamicObject)) {
                            // The entry-date check does not gate the checks below it; it records
                            // its error and validation goes on.
                            checkEntryDateAndBillEffectDate(onBrdBillMap, dataEntity, dynamicObject, onBrdInfoDy);
                            // validateResultCheck returns true when checkStdScm fails, and that
                            // skips the two detail-date checks.
                            if (!validateResultCheck(dataEntity, CandidateSetSalApplyHelper.checkStdScm(dynamicObject))) {
                                checkDecDetailDateAndBillEffectDate(dataEntity, dynamicObject);
                                checkStartDateEndDate(dataEntity, dynamicObject);
                            }
                        }
                    }
                }
            }
        }
        LOGGER.info("canddecapprbill.CandidateNormalValidator end");
    }

    /**
     * Adds one error for each detail row whose startdate is earlier than the bill's deceffectdate.
     * Row numbers in the message are 1-based, so the third row reports as row 3. A row passes when
     * either date is null or when the dates are equal.
     */
    private void checkDecDetailDateAndBillEffectDate(ExtendedDataEntity dataEntity, DynamicObject dynamicObject) {
        if (null != dynamicObject) {
            DynamicObjectCollection itemDys = dynamicObject.getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(itemDys)) {
                for (int index = 0; index < itemDys.size(); index++) {
                    DynamicObject itemDy = itemDys.get(index);
                    Date startDate = itemDy.getDate("startdate");
                    Date decEffectDate = dynamicObject.getDate("deceffectdate");
                    if (Objects.nonNull(decEffectDate) && Objects.nonNull(startDate) && decEffectDate.after(startDate)) {
                        String effectdateErrMsg = ResManager.loadKDString("第{0}行:定薪明细的生效日期需晚于默认定薪生效日期。", "CandidateValidator_38", SWC_HCDM_OPPLUGIN, index + 1);
                        addErrorMessage(dataEntity, effectdateErrMsg);
                    }
                }
            }
        }
    }

    /*
     校验未关联档案的申请单是否与已有定调薪档案的时间段重复
    */
    private boolean checkRepeatAdjFile(Map<Long, DynamicObject> candSetSalApplIdToAdjFileMap, ExtendedDataEntity dataEntity, DynamicObject dynamicObject) {
        // Returns true and records an error when the bill has no linked adjfile and the existing
        // file found for its id is still effective on or after the bill's deceffectdate. It
        // returns false when there is no such file or deceffectdate is null.
        LOGGER.info("kd.swc.hcdm.opplugin.validator.canddecapprbill.CandidateNormalValidator.checkRepeatAdjFile ---");
        if (Objects.isNull(dynamicObject.getDynamicObject("adjfile"))) {
            DynamicObject adjFileDy = candSetSalApplIdToAdjFileMap.get(dynamicObject.getLong("id"));
            if (Objects.nonNull(adjFileDy)) {
                Date bsled = adjFileDy.getDate("bsled");
                Date decEffectDate = dynamicObject.getDate("deceffectdate");
                // 档案失效日期早于申请单生效日期时不视为重复
                if (Objects.nonNull(decEffectDate) && !bsled.before(decEffectDate)) {
                    String repeatErrMsg = ResManager.loadKDString("{0}（{1}）已存在定调薪档案{2}且生失效日期为{3}至{4}，"
                                    + "不允许在重复的时间段再创建不同信息的档案，请调整以下任一信息再试："
                                    + "薪酬管理组织、薪酬管理属地、薪酬体系、生效日期。",
                            "CandidateValidator_4", SWC_HCDM_OPPLUGIN,
                            dynamicObject.getString("candidate.name"),
                            dynamicObject.getString("candidate.number"),
                            adjFileDy.getString("number"),
                            SWCDateTimeUtils.format(adjFileDy.getDate("bsed"), "yyyy-MM-dd"),
                            SWCDateTimeUtils.format(adjFileDy.getDate("bsled"), "yyyy-MM-dd"));
                    addErrorMessage(dataEntity, repeatErrMsg);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 验证是否匹配到调薪档案
     */
    private boolean matchAdjFile(Map<DynamicObject, Map<String, String>> matchMsgMap, ExtendedDataEntity dataEntity, DynamicObject dynamicObject) {
        // Returns true after recording the errorMsg entry that matchAndSetExistFile left for this
        // bill. An empty map, a missing entry or an empty errorMsg all return false.
        LOGGER.info("kd.swc.hcdm.opplugin.validator.canddecapprbill.CandidateNormalValidator.matchAdjFile ---{}", matchMsgMap);
        if (CollectionUtils.isEmpty(matchMsgMap)) {
            return false;
        }
        Map<String, String> matchMsg = matchMsgMap.get(dynamicObject);
        if (!CollectionUtils.isEmpty(matchMsg)) {
            String errorMsg = matchMsg.get("errorMsg");
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                addErrorMessage(dataEntity, errorMsg);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the bill must stop. That happens on a missing salary structure or scheme
     * (with no message added), a structure country different from the bill's country, missing
     * structure permission, missing scheme data-rule permission, or an invalid structure and
     * scheme pair. A duplicate standard item adds an error but does not stop the chain by itself.
     */
    private boolean checkStdScmAndSalaryStructureInfo(ExtendedDataEntity dataEntity, Map<Long, Set<Long>> orgAndSalaryStructureMap, Set<Long> hasDataRuleIds, Set<Long> globalShareSalaryStructureIdSet) {
        Set<Long> itemIds = Sets.newHashSetWithExpectedSize(16);
        String entityDescName = EntityMetadataCache.getDataEntityType("hcdm_canddecapprbill").getDisplayName().getLocaleValue();
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        if (null == dynamicObject.get("salarystructure")
                || null == dynamicObject.get("stdscm")) {
            return true;
        }
        DynamicObjectCollection decDetailsDys = dynamicObject.getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(decDetailsDys)) {
            for (DynamicObject recordDy : decDetailsDys) {
                long itemId = recordDy.getLong("standarditem.id");
                // Only the first duplicate item adds an error because the loop breaks after it, so
                // three rows with the same item produce one message.
                if (itemIds.contains(itemId)) {
                    String msg = ResManager.loadKDString("申请单中的同一个候选人存在相同的定调薪项目。", "CandidateValidator_1", SWC_HCDM_OPPLUGIN);
                    addErrorMessage(dataEntity, msg);
                    break;
                }
                itemIds.add(itemId);
            }
        }
        long countryId = dynamicObject.getLong("salarystructure.country.id");
        if (countryId != dynamicObject.getLong("country.id")) {
            //申请单中薪酬管理属地和薪酬结构不匹配。
            String msg = ResManager.loadKDString("申请单中薪酬管理属地和薪酬结构不匹配。", "CandidateValidator_35", SWC_HCDM_OPPLUGIN);
            addErrorMessage(dataEntity, msg);
            return true;
        }
        long orgId = dynamicObject.getLong("org.id");
        long salaryStructureId = dynamicObject.getLong("salarystructure.id");
        // Structures usable by the org are fetched once per org and kept in the shared map for the
        // remaining bills.
        if (!orgAndSalaryStructureMap.containsKey(orgId)) {
            Set<Long> salaryStructureIdSet = CandidateSetSalApplyHelper.getSalaryStructureByOrgId(orgId, getCheckRightAppId("0VO5EV13=I9W"));
            orgAndSalaryStructureMap.put(orgId, salaryStructureIdSet);
        }
        LOGGER.info("kd.swc.hcdm.opplugin.validator.canddecapprbill.CandidateNormalValidator.checkStdScmAndSalaryStructureInfo ---{}", orgAndSalaryStructureMap);
        Set<Long> useIds = orgAndSalaryStructureMap.get(orgId);
        // Evaluates as (org set not empty and contains the structure) or globally shared, so a
        // globally shared structure passes even when the org's set is empty.
        if (!CollectionUtils.isEmpty(useIds) && useIds.contains(salaryStructureId) || globalShareSalaryStructureIdSet.contains(salaryStructureId)) {
            DynamicObject stdScmDy = dynamicObject.getDynamicObject("stdscm");
            // Skipped when hasDataRuleIds is null, meaning no data rule limits schemes. Otherwise
            // the bill's scheme must be among the enabled, status C schemes the rule allows.
            if (Objects.nonNull(stdScmDy) && hasDataRuleIds != null && !hasDataRuleIds.contains(stdScmDy.getLong("id"))) {
                String msg = ResManager.loadKDString("薪酬体系数据不可用，或无薪酬体系数据权限。", "CandidateValidator_33", SWC_HCDM_OPPLUGIN, entityDescName);
                addFatalErrorMessage(dataEntity, msg);
                return true;
            }
            // The helper returns a non-empty message when the structure and scheme do not fit; an
            // empty message means the pair passes.
            String msg = CandidateSetSalApplyHelper.validSalStructAndStdScm(dynamicObject);
            if (!StringUtils.isEmpty(msg)) {
                addFatalErrorMessage(dataEntity, msg);
                return true;
            }
            return false;
        }
        // Reached when the structure is neither usable by the bill's org nor globally shared.
        String msg = ResManager.loadKDString("没有“%s”页面“薪酬结构”数据范围权限。", "CandidateValidator_2", SWC_HCDM_OPPLUGIN, entityDescName);
        addFatalErrorMessage(dataEntity, msg);
        return true;
    }

    /**
     * First compares deceffectdate with the onboarding record's entry date, recording a normal
     * error and returning if it fails. Only when that passes, or no onboarding record exists, does
     * it compare with the bill's own entrydate, which records a fatal error instead. Equal dates
     * pass both comparisons.
     */
    private void checkEntryDateAndBillEffectDate(Map<Long, DynamicObject> onBrdBillMap, ExtendedDataEntity dataEntity, DynamicObject dynamicObject, DynamicObject onBrdInfoDy) {
        String msg = ResManager.loadKDString("默认定薪生效日期需晚于入职日期。", "CandidateValidator_8", SWC_HCDM_OPPLUGIN);
        if (!CollectionUtils.isEmpty(onBrdBillMap) && Objects.nonNull(onBrdInfoDy)) {
            //生效日期与入职日期校验
            Date decEffectDate = dynamicObject.getDate("deceffectdate");
            Date effectDateFromOnBrdInfo = onBrdInfoDy.getDate("ba_e_entrydate");
            if (Objects.nonNull(decEffectDate) && Objects.nonNull(effectDateFromOnBrdInfo) && decEffectDate.before(effectDateFromOnBrdInfo)) {
                addErrorMessage(dataEntity, msg);
                return;
            }
        }
        // 基本信息的入职日期和定调薪生效日期做校验
        Date entryDate = dynamicObject.getDate("entrydate");
        Date deceffectDate = dynamicObject.getDate("deceffectdate");
        if (entryDate != null && deceffectDate != null && deceffectDate.before(entryDate)) {
            addFatalErrorMessage(dataEntity, msg);
        }
    }

    /**
     * Returns true after recording the result's data as the error message when the result is not a
     * success.
     */
    private boolean validateResultCheck(ExtendedDataEntity dataEntity, ValidateResult<String> validateResult) {
        if (!validateResult.isSuccess()) {
            addErrorMessage(dataEntity, validateResult.getData());
            return true;
        }
        return false;
    }

    private void checkStartDateEndDate(ExtendedDataEntity dataEntity, DynamicObject dynamicObject) {
        // Records the helper's message when the detail start and end date check fails; it returns
        // nothing because it is the last check in the chain.
        ValidateResult<String> validateResult = CandidateSetSalApplyHelper.checkStartDateAndEndDate(dynamicObject);
        if (!validateResult.isSuccess()) {
            addErrorMessage(dataEntity, validateResult.getData());
        }
    }

    /**
     * Returns false when the bill has no detail rows, which is a fatal error. It also returns
     * false when any row that has a salary standard and is matched by contrast property or
     * standard data has an empty graderankrange; rows without salarystdv are skipped. The loop
     * does not stop at the first failure, so every failing row gets its own fatal message naming
     * its item.
     */
    private boolean checkIsMatchGradeRankRange(ExtendedDataEntity dataEntity) {
        boolean pass = true;
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        DynamicObjectCollection decDetailsDys = dynamicObject.getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(decDetailsDys)) {
            for (DynamicObject decDetailDy : decDetailsDys) {
                DynamicObject salaryStdDy = decDetailDy.getDynamicObject("salarystdv");
                if (Objects.isNull(salaryStdDy)) {
                    continue;
                }
                String matchType = decDetailDy.getString("matchtype");
                // 按职级匹配，职级带出的薪级范围不为空
                if (SWCStringUtils.equals(matchType, StdScmMatchTypeEnum.CONTRAST_PROP_MATCH.getCode()) || SWCStringUtils.equals(matchType, StdScmMatchTypeEnum.STANDARD_DATA_MATCH.getCode())) {
                    String graderankrange = decDetailDy.getString("graderankrange");
                    if (Strings.isNullOrEmpty(graderankrange)) {
                        pass = false;
                        ShowMatchTipVo tipVo = new ShowMatchTipVo();
                        tipVo.setItemName(decDetailDy.getString("standarditem.name"));
                        addFatalErrorMessage(dataEntity, ShowMatchTipHelper.getGradeRankMatchTip(tipVo));
                    }
                }
            }
        } else {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("定薪明细信息不能为空。", "CandidateValidator_28", SWC_HCDM_OPPLUGIN));
            pass = false;
        }
        return pass;
    }
}
