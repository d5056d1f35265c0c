/*
 * Checks that the salary adjustment lines of several bill types have been calculated, and reports
 * lines whose amount is outside the standard. getDecAdjDetailCheckParamList turns every line into
 * a check parameter. Each parameter is keyed by a union id built from a parent key, the standard
 * item id and the start date. The parameters go to the common SPI service in batches, and
 * doCheckOneExtend and checkCalculateInfo then walk the same lines again and look up each result
 * by the same union id. Uncalculated values and strong over-standard cases become errors; weak
 * cases are collected and shown as a confirmation message or as warnings.
 */
package kd.swc.hcdm.opplugin.validator.common.biz;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.swc.hcdm.business.internal.spi.IHcdmCommonSpiService;
import kd.sdk.swc.hcdm.common.dto.decadj.calc.DecAdjCalcCheckParam;
import kd.sdk.swc.hcdm.common.dto.decadj.calc.DecAdjCalcCheckResult;
import kd.sdk.swc.hcdm.common.enums.OverStandardEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.adjapprbill.enums.ExcessControlEnum;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillValidateHelper;
import kd.swc.hsbp.business.util.MultiLangHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 定调薪项目计算及超标准校验
 */
public class CalculateInfoValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(CalculateInfoValidator.class);

    /**
     * Supplied by the caller and kept by reference rather than copied, so apply bill entries
     * recorded through ApplyBillValidateHelper during validation are visible to whoever passed the
     * map in.
     */
    private Map<Long, Set<Long>> applyBillEntryValidateMap;

    public CalculateInfoValidator(Map<Long, Set<Long>> applyBillEntryValidateMap) {
        this.applyBillEntryValidateMap = applyBillEntryValidateMap;
    }

    /**
     * The message texts are loaded once per validator instance; the %n$s placeholders are filled
     * positionally with String.format under Locale.ROOT.
     */
    String confirmTitle = ResManager.loadKDString("定调薪项目已超标准，是否继续？", "CalculateInfoValidator_0", "swc-hcdm-formplugin");
    /**
     * Delimiter used by getNotCalcMsg to join the names of values that were not calculated.
     */
    String sign = MultiLangHelper.getMultiLangSlightDelimiter();
    /**
     * Templates ending in 2 are for the candidate approval bill and take employee number and name
     * from the bill header. Templates ending in 3 are for the offer, onboarding, regularization
     * and transfer templates and name only the standard item. The unnumbered ones take the
     * adjustment file number, employee name, employee number, item name and the limit description.
     */
    String overStandardWeakMsg = ResManager.loadKDString("档案编号（%1$s）：%2$s（%3$s）的【%4$s】的金额%5$s。", "CalculateInfoValidator_1", "swc-hcdm-opplugin");
    String overStandardWeakMsg2 = ResManager.loadKDString("%1$s（%2$s）：%3$s的金额%4$s。", "CalculateInfoValidator_9", "swc-hcdm-opplugin");
    String overStandardWeakMsg3 = ResManager.loadKDString("%1$s的金额%2$s。", "CalculateInfoValidator_12", "swc-hcdm-opplugin");
    /**
     * The three names below are the values that can be reported as not calculated; at most all
     * three are joined for one line.
     */
    String overStandardName = ResManager.loadKDString("超标准", "CalculateInfoValidator_2", "swc-hcdm-opplugin");
    String CRName = ResManager.loadKDString("薪酬比率（CR）", "CalculateInfoValidator_3", "swc-hcdm-opplugin");
    String PRName = ResManager.loadKDString("薪酬渗透率（PR）", "CalculateInfoValidator_4", "swc-hcdm-opplugin");
    String overStandardStrongMsg = ResManager.loadKDString("档案编号（%1$s）：%2$s（%3$s）的【%4$s】金额超标准%5$s，请调整。", "CalculateInfoValidator_5", "swc-hcdm-opplugin");
    String notCalcMsg = ResManager.loadKDString("档案编号（%1$s）：%2$s（%3$s）的【%4$s】%5$s未计算，请先点击计算按钮再保存。", "CalculateInfoValidator_6", "swc-hcdm-opplugin");
    String overStandardStrongMsg2 = ResManager.loadKDString("%1$s（%2$s）：【%3$s】金额超标准%4$s，请调整。", "CalculateInfoValidator_7", "swc-hcdm-opplugin");
    String notCalcMsg2 = ResManager.loadKDString("%1$s（%2$s）：【%3$s】%4$s未计算，请先点击计算按钮再保存。", "CalculateInfoValidator_8", "swc-hcdm-opplugin");
    String overStandardStrongMsg3 = ResManager.loadKDString("%1$s金额超标准%2$s，请调整。", "CalculateInfoValidator_10", "swc-hcdm-opplugin");
    String notCalcMsg3 = ResManager.loadKDString("%1$s未计算，请联系管理员。", "CalculateInfoValidator_11", "swc-hcdm-opplugin");

    @Override
    public void validate() {
        String entityKey = getEntityKey();
        // 已有校验错误时，只有定调薪申请单继续校验单据体内容
        List<ValidateResult> validateErrors = getValidateContext().getValidateResults().getValidateErrors();
        if (validateErrors.size() > 0 && !"hcdm_applybill".equalsIgnoreCase(entityKey)) {
            return;
        }
        String operateKey = getOperateKey();

        // 是否跳过保存校验
        String isIgnore = this.getOption().getVariableValue("swcSkipSaveCheck", "false");
        // 删除不做计算校验
        if ("delete".equals(operateKey) || "true".equals(isIgnore)) {
            return;
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Parameters for all entities are built before any lookup, so the union ids here must be
        // derived exactly as checkCalculateInfo derives them.
        List<DecAdjCalcCheckParam> decAdjDetailCheckParamList = getDecAdjDetailCheckParamList(dataEntities, entityKey);
        // 分批校验
        List<List<DecAdjCalcCheckParam>> decAdjDetailCheckParamPartList = Lists.partition(decAdjDetailCheckParamList, 1000);
        // 校验结果: all batches' results are gathered before any entity is checked, so each entity
        // is checked once against the results of all its lines.
        Map<String, DecAdjCalcCheckResult> decAdjDetailCheckResultMap = new HashMap<>(16);
        for (List<DecAdjCalcCheckParam> decAdjDetailCheckParamPart : decAdjDetailCheckParamPartList) {
            decAdjDetailCheckResultMap.putAll(IHcdmCommonSpiService.get().checkIsCalculate(decAdjDetailCheckParamPart));
        }
        // 超标准弱校验信息合计
        List<String> weakMsgList = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Draft candidate approval bills are not checked, although their lines were still
            // sent to the service.
            if ("hcdm_canddecapprbill".equals(entityKey) && dataEntity.getDataEntity().getBoolean("isdraft")) {
                continue;
            }
            doCheckOneExtend(entityKey, decAdjDetailCheckResultMap, weakMsgList, dataEntity);
        }
        // Messages are not shown as an interaction when the operation comes from a workflow
        // approval page.
        boolean approveWfPageFlag = CommonHcdmBizHelper.isFromWfPage(this.getOption());
        // The confirmation is offered only when there are weak messages and no entity has
        // already failed validation, so errors take priority over the question.
        if (!weakMsgList.isEmpty() && getFalseDataEntities().isEmpty() && !approveWfPageFlag) {
            // Onboarding, regularization and transfer pass this check but not the inner one;
            // for them the weak messages are added as warnings in doCheckOneExtend instead.
            if ("hcdm_applybill".equals(entityKey) || isOfferAndRZDEntity(entityKey)) {
                StringBuilder stringBuilder = new StringBuilder();
                // Duplicate messages are removed. Each remaining message is followed by an
                // HTML line break, so the dialog lists one message per line.
                List<String> disWeakMsgList = weakMsgList.stream().distinct().collect(Collectors.toList());
                // 针对 定调薪申请单和Offer
                if ("hcdm_applybill".equals(entityKey) || "hcdm_decadjtemp_offer".equals(entityKey)) {
                    for (String msg : disWeakMsgList) {
                        stringBuilder.append(msg).append("<br>");
                    }
                    CommonHcdmBizHelper.showInteractionMessageInOp(this.getOption(), confirmTitle, stringBuilder.toString());
                }
            }
        }
        logger.info("canddecapprbill.CalculateInfoValidator end");
    }

    /**
     * Chooses the lines to check and the parent key for the union id per entity type. The header
     * itself with its adjustment file is used for records, each entry's adjustment file for apply
     * bills, the header candidate info for candidate approval bills and the header id for template
     * entities. These keys must match those used in getDecAdjDetailCheckParamList, or every lookup
     * returns null.
     */
    private void doCheckOneExtend(String entityKey, Map<String, DecAdjCalcCheckResult> decAdjDetailCheckResultMap, List<String> weakMsgList, ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        if ("hcdm_decadjrecord".equals(entityKey)) {
            Long adjFileId = data.getLong("adjfile.id");
            checkCalculateInfo(decAdjDetailCheckResultMap, weakMsgList, dataEntity, data, adjFileId, entityKey);
        } else if ("hcdm_applybill".equals(entityKey)) {
            DynamicObjectCollection entryDys = data.getDynamicObjectCollection("applybillent");
            if (CollectionUtils.isEmpty(entryDys)) {
                return;
            }
            // Used only as a guard: if no entry is in permission scope the whole bill is skipped;
            // otherwise all entries are checked, including those outside the scope.
            List<DynamicObject> entryObjList = entryDys.stream().filter(obj -> obj.getBoolean("isinpermscope")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(entryObjList)) {
                return;
            }
            for (DynamicObject entryDy : entryDys) {
                DynamicObject salaryStdDyObj = entryDy.getDynamicObject("salarystdv");
                // Entries without a salary standard are not checked here, although
                // getDecAdjDetailCheckParamList still built parameters for them.
                if (SWCObjectUtils.isEmpty(salaryStdDyObj)) {
                    continue;
                }
                Long adjFileId = entryDy.getLong("adjfile.id");
                checkCalculateInfo(decAdjDetailCheckResultMap, weakMsgList, dataEntity, entryDy, adjFileId, entityKey);
            }
        } else if ("hcdm_canddecapprbill".equals(entityKey)) {
            // 单据体
            DynamicObjectCollection entryDys = data.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryDys)) {
                return;
            }
            // 候选人信息ID
            long onBrdInfoId = data.getLong("onbrdinfo.id");
            for (DynamicObject entryDy : entryDys) {
                checkCalculateInfo(decAdjDetailCheckResultMap, weakMsgList, dataEntity, entryDy, onBrdInfoId, entityKey);
            }
        } else if (isOfferAndRZDEntity(entityKey)) {
            DynamicObjectCollection entryDys = data.getDynamicObjectCollection("adjentry");
            if (CollectionUtils.isEmpty(entryDys)) {
                return;
            }
            long id = data.getLong("id");
            // The weak messages of this entity are those added from here on.
            int firstWeakMsg = weakMsgList.size();
            for (DynamicObject entryDy : entryDys) {
                checkCalculateInfo(decAdjDetailCheckResultMap, weakMsgList, dataEntity, entryDy, id, entityKey);
            }
            // 校验结果是警告的话，需要作为警告信息展示给页面
            if (isRZDEntity(entityKey) && getFalseDataEntities().isEmpty()) {
                for (String warningMsg : weakMsgList.subList(firstWeakMsg, weakMsgList.size())) {
                    addWarningMessage(dataEntity, warningMsg);
                }
            }
        }
    }

    /**
     * Checks one line against its service result, first for uncalculated values and then for
     * over-standard amounts. pKey must be the same parent key used when the parameter was
     * assembled, because the union id is rebuilt here from pKey, standard item id and start date.
     */
    private void checkCalculateInfo(Map<String, DecAdjCalcCheckResult> decAdjDetailCheckResultMap, List<String> weakMsgList, ExtendedDataEntity dataEntity, DynamicObject data, Long pKey,
                                    String entityKey) {
        long itemId = data.getLong("standarditem.id");
        Date startDate = data.getDate("startdate");
        String unionId = CommonHcdmBizHelper.getUniqueCode(pKey, itemId, startDate);
        String excessControl = data.getString("excesscontrol");
        String overStandardType = data.getString("overstandardtype");
        DecAdjCalcCheckResult decAdjDetailCheckResult = decAdjDetailCheckResultMap.get(unionId);
        // 需要重新计算的名称，最多三个可能 超标准、CR、PR
        List<String> noCalculateFieldList = new ArrayList<>(3);
        // 超标准类型未计算
        if (!SWCStringUtils.isEmpty(excessControl)) {
            // A null result, for a line missing from the results, skips all three not-calculated
            // checks.
            if (decAdjDetailCheckResult != null && !decAdjDetailCheckResult.isOverStandardTypePass()) {
                noCalculateFieldList.add(overStandardName);
            }
        }
        // 商业定调未找到CR值
        if (decAdjDetailCheckResult != null && !decAdjDetailCheckResult.isSalaryPercentPass()) {
            noCalculateFieldList.add(CRName);
        }
        // 商业定调未找到PR值
        if (decAdjDetailCheckResult != null && !decAdjDetailCheckResult.isSalarySeepratePass()) {
            noCalculateFieldList.add(PRName);
        }
        // For example, with excess control set and both the over-standard and CR flags failing,
        // the list is the over-standard name and the CR name, joined by sign into one error.
        // Template entities never get this error.
        if (!noCalculateFieldList.isEmpty() && !isOfferAndRZDEntity(entityKey)) {
            addMessage(dataEntity, getNotCalcMsg(dataEntity.getDataEntity(), data, entityKey, noCalculateFieldList));
            // Records the failing apply bill entry in the shared map so the caller can tell which
            // entries failed.
            if ("hcdm_applybill".equals(entityKey)) {
                ApplyBillValidateHelper.setApplyBillEntryValidateMap(dataEntity, data, applyBillEntryValidateMap);
            }
        }
        // 超标准强弱校验
        if (!SWCStringUtils.isEmpty(excessControl)) {
            // Stays empty when the over-standard type is neither below nor above the limit, which
            // the branches below treat as no violation.
            String errorMsg = "";
            // Weak control: the message is only collected for confirmation or warning and does not
            // fail the entity.
            if (ExcessControlEnum.CAN_EXCCONTROL.getCode().equals(excessControl)) {
                // 对于前置校验失败的不需要再做超标准校验
                if (!getFalseDataEntities().contains(dataEntity)) {
                    errorMsg = getOverStandardStrongOrWeakMsg(dataEntity.getDataEntity(), data, overStandardType, entityKey, false);
                    if (SWCStringUtils.isNotEmpty(errorMsg)) {
                        weakMsgList.add(errorMsg);
                    }
                }
            } else if (ExcessControlEnum.CANNOT_EXCCONTROL.getCode().equals(excessControl)) {
                errorMsg = getOverStandardStrongOrWeakMsg(dataEntity.getDataEntity(), data, overStandardType, entityKey, true);
                if (SWCStringUtils.isNotEmpty(errorMsg)) {
                    addMessage(dataEntity, errorMsg);
                    if ("hcdm_applybill".equals(entityKey)) {
                        ApplyBillValidateHelper.setApplyBillEntryValidateMap(dataEntity, data, applyBillEntryValidateMap);
                    }
                }
            }
        }
    }

    /**
     * 获取没有计算对应值的的消息
     */
    private String getNotCalcMsg(DynamicObject billDy, DynamicObject data, String entityKey, List<String> noCalculateFieldList) {
        // Field names are joined with the multi-language delimiter to fill the last placeholder.
        String fieldName = StringUtils.join(noCalculateFieldList.toArray(), sign);
        // Candidate approval bills take employee number and name from the bill header; other
        // entities read adjustment file and employee fields from the line itself.
        if ("hcdm_canddecapprbill".equals(entityKey)) {
            return String.format(Locale.ROOT, notCalcMsg2, billDy.getString("empnumber"), billDy.getString("empname"), data.getString("standarditem.name"),
                    fieldName);
        }
        return String.format(Locale.ROOT, notCalcMsg, data.getString("adjfile.number"), data.getString("employee.name"), data.getString("employee.empnumber"),
                data.getString("standarditem.name"), fieldName);
    }

    /**
     * 超标准强弱校验
     *
     * @param isStrong 是否强校验
     */
    private String getOverStandardStrongOrWeakMsg(DynamicObject billDy, DynamicObject data, String overStandardType, String entityKey, boolean isStrong) {
        // Returns the empty string unless overStandardType equals the below-limit or upper-limit
        // code. The matching enum's localized name fills the last placeholder of the chosen
        // template.
        String errorMsg = "";
        String overStandardTypeInfo;
        if ("hcdm_canddecapprbill".equals(entityKey)) {
            // isStrong only picks the template; the arguments are the same for the strong and weak
            // messages.
            String msg2 = isStrong ? overStandardStrongMsg2 : overStandardWeakMsg2;
            if (OverStandardEnum.BELOW_LIMIT.getCode().equals(overStandardType)) {
                overStandardTypeInfo = OverStandardEnum.BELOW_LIMIT.getI18nName().getDescription();
                errorMsg = String.format(Locale.ROOT, msg2, billDy.getString("empnumber"), billDy.getString("empname"), data.getString("standarditem.name"),
                        overStandardTypeInfo);
            }
            if (OverStandardEnum.UPPER_LIMIT.getCode().equals(overStandardType)) {
                overStandardTypeInfo = OverStandardEnum.UPPER_LIMIT.getI18nName().getDescription();
                errorMsg = String.format(Locale.ROOT, msg2, billDy.getString("empnumber"), billDy.getString("empname"), data.getString("standarditem.name"),
                        overStandardTypeInfo);
            }
        } else if (isOfferAndRZDEntity(entityKey)) {
            // Template entities name only the standard item, as the message is shown on the line's
            // own page.
            String msg3 = isStrong ? overStandardStrongMsg3 : overStandardWeakMsg3;
            if (OverStandardEnum.BELOW_LIMIT.getCode().equals(overStandardType)) {
                overStandardTypeInfo = OverStandardEnum.BELOW_LIMIT.getI18nName().getDescription();
                errorMsg = String.format(Locale.ROOT, msg3, data.getString("standarditem.name"), overStandardTypeInfo);
            }
            if (OverStandardEnum.UPPER_LIMIT.getCode().equals(overStandardType)) {
                overStandardTypeInfo = OverStandardEnum.UPPER_LIMIT.getI18nName().getDescription();
                errorMsg = String.format(Locale.ROOT, msg3, data.getString("standarditem.name"), overStandardTypeInfo);
            }
        } else {
            if (OverStandardEnum.BELOW_LIMIT.getCode().equals(overStandardType)) {
                overStandardTypeInfo = OverStandardEnum.BELOW_LIMIT.getI18nName().getDescription();
                if (isStrong) {
                    errorMsg = String.format(Locale.ROOT, overStandardStrongMsg, data.getString("adjfile.number"), data.getString("employee.name"),
                            data.getString("employee.empnumber"), data.getString("standarditem.name"), overStandardTypeInfo);
                } else {
                    errorMsg = String.format(Locale.ROOT, overStandardWeakMsg, data.getString("adjfile.number"), data.getString("employee.name"),
                            data.getString("employee.empnumber"), data.getString("standarditem.name"), overStandardTypeInfo);
                }
            }
            if (OverStandardEnum.UPPER_LIMIT.getCode().equals(overStandardType)) {
                overStandardTypeInfo = OverStandardEnum.UPPER_LIMIT.getI18nName().getDescription();
                if (isStrong) {
                    errorMsg = String.format(Locale.ROOT, overStandardStrongMsg, data.getString("adjfile.number"), data.getString("employee.name"),
                            data.getString("employee.empnumber"), data.getString("standarditem.name"), overStandardTypeInfo);
                } else {
                    errorMsg = String.format(Locale.ROOT, overStandardWeakMsg, data.getString("adjfile.number"), data.getString("employee.name"),
                            data.getString("employee.empnumber"), data.getString("standarditem.name"), overStandardTypeInfo);
                }
            }
        }

        return errorMsg;
    }


    /**
     * 组装参数
     */
    private List<DecAdjCalcCheckParam> getDecAdjDetailCheckParamList(ExtendedDataEntity[] dataEntities, String entityKey) {
        // Must use the same entity dispatch and parent keys as doCheckOneExtend. Lines are added
        // in entity and entry order, with one parameter per line.
        List<DecAdjCalcCheckParam> paramList = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            if ("hcdm_decadjrecord".equals(entityKey)) {
                Long adjFileId = data.getLong("adjfile.id");
                assembleCheckParam(paramList, data, adjFileId);
            } else if ("hcdm_applybill".equals(entityKey)) {
                DynamicObjectCollection entryDys = data.getDynamicObjectCollection("applybillent");
                if (CollectionUtils.isEmpty(entryDys)) {
                    continue;
                }
                // Same permission-scope guard as in doCheckOneExtend: one entry in scope makes all
                // entries of the bill included.
                List<DynamicObject> entryObjList = entryDys.stream().filter(obj -> obj.getBoolean("isinpermscope")).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(entryObjList)) {
                    continue;
                }
                // Unlike doCheckOneExtend, entries without a salary standard are included here.
                for (DynamicObject entryDy : entryDys) {
                    Long adjFileId = entryDy.getLong("adjfile.id");
                    assembleCheckParam(paramList, entryDy, adjFileId);
                }
            } else if ("hcdm_canddecapprbill".equals(entityKey)) {
                // Draft candidate approval bills are not filtered here; validate skips them only
                // when reading results.
                DynamicObjectCollection entryDys = data.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isEmpty(entryDys)) {
                    continue;
                }
                long onBrdInfoId = data.getLong("onbrdinfo.id");
                for (DynamicObject entryDy : entryDys) {
                    assembleCheckParam(paramList, entryDy, onBrdInfoId);
                }
            } else if (isOfferAndRZDEntity(entityKey)) {
                DynamicObjectCollection entryDys = data.getDynamicObjectCollection("adjentry");
                if (CollectionUtils.isEmpty(entryDys)) {
                    continue;
                }
                long id = data.getLong("id");
                for (DynamicObject entryDy : entryDys) {
                    assembleCheckParam(paramList, entryDy, id);
                }
            }
        }
        return paramList;
    }

    /**
     * True for the offer, onboarding, regularization and transfer template entities. These get no
     * not-calculated errors and use the short message templates.
     */
    private static boolean isOfferAndRZDEntity(String entityKey) {
        return "hcdm_decadjtemp_offer".equals(entityKey) || "hcdm_decadjtemp_onbrd".equals(entityKey)
                || "hcdm_decadjtemp_reg".equals(entityKey) || "hcdm_decadjtemp_transfer".equals(entityKey);
    }

    // 入职、转正、调动三种分录
    private static boolean isRZDEntity(String entityKey) {
        // Same as isOfferAndRZDEntity without the offer template; for these, weak messages become
        // warnings rather than a confirmation dialog.
        return "hcdm_decadjtemp_onbrd".equals(entityKey)
                || "hcdm_decadjtemp_reg".equals(entityKey) || "hcdm_decadjtemp_transfer".equals(entityKey);
    }

    /**
     * Copies the line's match type, control mode, CR and PR values, interval bounds, amount, grade
     * range and standard ids into one check parameter for the service.
     */
    private static void assembleCheckParam(List<DecAdjCalcCheckParam> paramList, DynamicObject data, Long pKey) {
        String matchType = data.getString("matchtype");
        String excessControl = data.getString("excesscontrol");
        String overStandardType = data.getString("overstandardtype");
        BigDecimal salaryPercent = data.getBigDecimal("salarypercent");
        BigDecimal salarySeeprate = data.getBigDecimal("salaryseeprate");
        BigDecimal minAmount = data.getBigDecimal("intervalmin");
        BigDecimal middleAmount = data.getBigDecimal("stdmiddlevalue");
        BigDecimal maxAmount = data.getBigDecimal("intervalmax");
        BigDecimal amount = data.getBigDecimal("amount");
        String gradeRankRange = data.getString("graderankrange");
        Long stdTableId = data.getLong("salarystdv.id");
        long itemId = data.getLong("standarditem.id");
        Date startDate = data.getDate("startdate");
        // This union id is the key the service result map is expected to use, and
        // checkCalculateInfo rebuilds it the same way to find the result. Two lines with the same
        // parent key, item and start date would share one key.
        String unionId = CommonHcdmBizHelper.getUniqueCode(pKey, itemId, startDate);

        DecAdjCalcCheckParam param = new DecAdjCalcCheckParam();
        param.setExcessControl(excessControl);
        param.setOverStandardType(overStandardType);
        param.setSalaryPercent(salaryPercent);
        param.setSalarySeeprate(salarySeeprate);
        param.setMatchType(matchType);
        param.setMinAmount(minAmount);
        param.setMiddleAmount(middleAmount);
        param.setMaxAmount(maxAmount);
        param.setAmount(amount);
        param.setGradeRankRange(gradeRankRange);
        param.setStdTableId(stdTableId);
        param.setStdItemId(itemId);
        param.setUnionId(unionId);

        paramList.add(param);
    }

}
