/*
 * Shared checks for salary adjustment application bills, called by subclass validators while they
 * validate bill entries. It matches each entry's adjustment file and standard item to a file
 * version in batches of 500. It also compares an entry's effective date with the latest earlier
 * effective date of its file or file item, and reports bills whose entry list is empty or left
 * empty by the permission filter. Failures become fatal error messages on the ExtendedDataEntity
 * or go into a caller-supplied message list. Failed entries are recorded in a map of bill ID to
 * entry IDs that the caller owns and shares across validators.
 */
package kd.swc.hcdm.opplugin.validator.applybill;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.sdk.swc.hcdm.common.dto.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.dto.adjfile.AdjfileMatchResult;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillValidateHelper;
import kd.swc.hcdm.opplugin.validator.InteractionExceptionWrapper;
import kd.swc.hsbp.business.exchangerate.ExchangeRateManager;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 定调薪申请单基础校验逻辑
 */
public class ApplyBillBaseValidator extends SWCDataBaseValidator {
    protected static final Log logger = LogFactory.getLog(ApplyBillBaseValidator.class);

    protected ExchangeRateManager rateManager = new ExchangeRateManager();

    protected static String CHECKISOVERSTANDARD_SPONSOR = "ApplyBillSaveValidator.checkIsOverStandard";
    protected static String CHECKEXRATECHANGED_SPONSOR = "ApplyBillSaveValidator.checkExRateChanged";

    /**
     * This class never assigns these interaction wrappers, so they stay null unless a subclass
     * sets them.
     */
    protected InteractionExceptionWrapper checkExRateChangedException;
    protected InteractionExceptionWrapper checkIsOverStandardException;

    protected InteractionExceptionWrapper checkPersonInfoAndMatchException;

    protected static String CHECKPERSONINFOANDMATCH_SPONSOR = "ApplyBillSaveValidator.checkPersonInfoAndMatch";

    public static final String INTERACTION_MSG = "msgList";
    protected AdjFileApplicationService fileApplicationService = DomainFactory
            .getInstance(AdjFileApplicationService.class);

    /**
     * 根据档案最大定调薪生效日期判断本次生效日期是否晚于上一次生效日期
     *
     * @return true-本次生效日期不晚于上一次生效日期，已添加错误信息
     */
    protected boolean getMsgByCompareMaxBsed(final DynamicObject applyBillDetailObj,
                                             final AdjAttributionTypeEnum attributionType, final List<String> errorMessageList,
                                             final Map<Long, Date> maxBsedOfFile, final Map<Long, Map<Long, Date>> maxBsedOfFileForAdjBill,
                                             final Long adjFileId, final String number, final Date entBsed, final Long stdItemId,
                                             final Map<Long, Set<Long>> applyBillEntryValidateMap, final ExtendedDataEntity extendedDataEntity) {
        // 上一次定调薪生效日期
        Date maxBsed = null;
        // Decision attribution keeps one latest date per file, while adjustment attribution keeps
        // one per file and standard item, so the lookup key depends on the type. Any other
        // attribution type, or a null map for the given type, leaves maxBsed null.
        if (maxBsedOfFile != null && (AdjAttributionTypeEnum.DECATTRTYPE == attributionType)) {
            maxBsed = maxBsedOfFile.get(adjFileId);
        } else if (maxBsedOfFileForAdjBill != null && (AdjAttributionTypeEnum.ADJATTRTYPE == attributionType)) {
            final Map<Long, Date> adjFileToItemMaxDateEntityMap = maxBsedOfFileForAdjBill.get(adjFileId);
            if (adjFileToItemMaxDateEntityMap != null) {
                maxBsed = adjFileToItemMaxDateEntityMap.get(stdItemId);
            }
        }
        // With no earlier effective date there is nothing to compare against, so the entry passes.
        if (maxBsed == null) {
            return false;
        }
        // 判断生效日期是否晚于上一次生效日期
        if (entBsed.compareTo(maxBsed) <= 0) {
            // 【错误】档案编号（{0}）：{1}（{2}）的【{3}】本次定调薪生效日期（{4}）需晚于上一次定调薪生效日期（{5}）。
            final String errorMsgTpl = ResManager.loadKDString("档案编号（{0}）：{1}（{2}）的【{3}】" +
                            "本次定调薪生效日期（{4}）需晚于上一次定调薪生效日期（{5}）。",
                    "ApplyBillBaseValidator_3", "swc-hcdm-opplugin");
            // Equal dates also fail here, because an entBsed equal to maxBsed gives compareTo 0;
            // only a strictly later date passes. entBsed must not be null, or compareTo throws.
            final String fileNumber = applyBillDetailObj.getString("adjfile.number");
            final String empName = applyBillDetailObj.getString("employee.name");
            final String empNumber = applyBillDetailObj.getString("employee.empnumber");
            final String itemName = applyBillDetailObj.getString("standarditem.name");
            // Both dates go through the same entity and field arguments, so the two dates in the
            // message share one format.
            final String formatEntBsed = HRInteDateTimeUtil.formatDate("hcdm_decadjrecord", "startdate", entBsed);
            final String formatMaxBsed = HRInteDateTimeUtil.formatDate("hcdm_decadjrecord", "startdate", maxBsed);
            final String errorMsg = MessageFormat.format(errorMsgTpl, fileNumber, empName, empNumber, itemName,
                    formatEntBsed, formatMaxBsed);
            // The message goes into the caller's list instead of straight onto the bill, and the
            // entry is then marked as failed in the shared entry map.
            errorMessageList.add(errorMsg);
            // 设置校验未通过分录
            ApplyBillValidateHelper.setApplyBillEntryValidateMap(extendedDataEntity, applyBillDetailObj,
                    applyBillEntryValidateMap);
            // True tells the caller that this entry already has an error recorded.
            return true;
        }
        return false;
    }

    /**
     * 根据匹配结果判断是否未匹配到档案版本
     *
     * @return true-有匹配结果但档案版本为空
     */
    protected boolean getMsgByFileMatchResult(final List<String> errorMessageList, final String number,
                                              final AdjfileMatchResult adjfileMatchResult) {
        // A null result counts as no failure. Only a present result whose file version is null
        // returns true, and no message is written here.
        if (null != adjfileMatchResult && (adjfileMatchResult.getAdjfileVersion() == null)) {
            return true;
        }
        return false;
    }

    /**
     * 批量校验调整档案版本信息
     *
     * @param dataEntity            申请单数据
     * @param applyBillDetailColl   申请单分录
     * @return key为 档案ID#薪酬标准项ID，value为匹配到的档案版本
     */
    protected Map<String, DynamicObject> checkAdjFileVersionMatchInfo(final ExtendedDataEntity dataEntity,
                                                                      final List<DynamicObject> applyBillDetailColl) {
        // Errors are gathered first and de-duplicated at the end, so a message produced by several
        // entries that share a file is reported once.
        List<String> errMsg = new ArrayList<>(10);
        String noMatchResultTip = ResManager.loadKDString("%1$s：%2$s没有匹配到有效的档案版本，请调整生失效日期。",
                "AdjApproveBillEdit_23", "swc-hcdm-formplugin");
        String noFileTip = ResManager.loadKDString("%1$s（%2$s）：%3$s档案版本为空，没有匹配到有效的档案版本，请调整生失效日期。",
                "AdjApproveBillEdit_24", "swc-hcdm-formplugin");
        List<AdjFileMatchParam> params = new ArrayList<>(applyBillDetailColl.size());
        collectAdjFileMatchParams(applyBillDetailColl, params);
        // Each helper call handles at most 500 params; for example, 1,200 distinct file and item
        // pairs make three calls of 500, 500 and 200. Their partial maps are merged, and a null or
        // empty part is skipped.
        List<List<AdjFileMatchParam>> partParamList = Lists.partition(params, 500);
        // 返回的map里面key为 档案ID#薪酬标准项ID
        Map<String, AdjfileMatchResult> matchResultMap = new HashMap<>(16);
        for (List<AdjFileMatchParam> partParams : partParamList) {
            Map<String, AdjfileMatchResult> partMatchResultMap = CommonHcdmBizHelper.matchAdjFileVersionWithBsed(partParams);
            if (partMatchResultMap!= null && !partMatchResultMap.isEmpty()) {
                matchResultMap.putAll(partMatchResultMap);
            }
        }
        // The second pass walks every entry, including duplicates dropped when the params were
        // built, and each looks up the shared result by its key.
        Map<String, DynamicObject> returnMap = new HashMap<>(matchResultMap.size());
        for (DynamicObject applyBillDetailObj : applyBillDetailColl) {
            long adjFileBoId = applyBillDetailObj.getLong("adjfile.id");
            // Entries without a file or without a standard item are skipped silently and produce
            // no error.
            if (adjFileBoId == 0) {
                continue;
            }
            String name = applyBillDetailObj.getString("employee.name");
            String number = applyBillDetailObj.getString("employee.empnumber");
            String itemName = applyBillDetailObj.getString("standarditem.name");
            long itemId = applyBillDetailObj.getLong("standarditem.id");
            if (itemId == 0) {
                continue;
            }
            long adjFilevId = applyBillDetailObj.getLong("adjfilev.id");
            // An entry that has a file but no file version ID gets the noFileTip error without
            // consulting the match result.
            if (adjFilevId == 0) {
                errMsg.add(String.format(Locale.ROOT, noFileTip, name, number, itemName));
                continue;
            }
            // The key is built from the string forms of the IDs, with the same formula as in
            // collectAdjFileMatchParams; for example, file 101 and item 7 give "101#7". Both
            // places must stay identical or the lookups miss.
            String unionId = applyBillDetailObj.getString("adjfile.id") + "#" + applyBillDetailObj.getString("standarditem.id");
            AdjfileMatchResult matchResult = matchResultMap.get(unionId);
            // Entries that produced no param, such as those without a start date, have no result
            // and end up here. They are only logged and are not reported on the bill.
            if (matchResult == null) {
                logger.error(String.format(Locale.ROOT, noMatchResultTip, number, itemName));
                continue;
            }
            DynamicObject adjfileVersion = matchResult.getAdjfileVersion();
            if (adjfileVersion == null) {
                // The helper supplies the not-found text itself.
                errMsg.add(matchResult.getAdjFileNotFoundMsg());
                continue;
            }
            // Only successful matches reach the returned map, so callers find no key for any pair
            // that failed.
            returnMap.put(unionId, matchResult.getAdjfileVersion());
        }
        errMsg = errMsg.stream().distinct().collect(Collectors.toList());
        errMsg.forEach(errorMsg -> addFatalErrorMessage(dataEntity, errorMsg));
        return returnMap;
    }

    /**
     * 获取档案匹配参数
     */
    private void collectAdjFileMatchParams(List<DynamicObject> applyBillDetailColl, List<AdjFileMatchParam> params) {
        // The uniqueness check runs after the other filters. If the first entry with key "101#7"
        // has no start date and a later one does, the later one yields the param.
        Set<String> uniqueCode = new HashSet<>(16);
        for (DynamicObject applyBillDetailObj : applyBillDetailColl) {
            String unionId = applyBillDetailObj.getString("adjfile.id") + "#" + applyBillDetailObj.getString("standarditem.id");
            long adjFileBoId = applyBillDetailObj.getLong("adjfile.id");
            // A zero file ID means the entry has no file.
            if (adjFileBoId == 0) {
                continue;
            }
            Date entBsed = applyBillDetailObj.getDate("startdate");
            if (entBsed == null) {
                continue;
            }
            if (!uniqueCode.add(unionId)) {
                continue;
            }
            Date entBsled = applyBillDetailObj.getDate("enddate");
            // An entry with no end date is matched up to the system's maximum effective end date.
            if (entBsled == null) {
                entBsled = TimelineServiceHelper.getSysMaxEffEndDate();
            }
            AdjFileMatchParam param = new AdjFileMatchParam();
            param.setMatchUnEffect(true);
            param.setAdjFileBoId(adjFileBoId);
            param.setAdjFileNumber(applyBillDetailObj.getString("adjfile.number"));
            param.setBsed(entBsed);
            param.setBsled(entBsled);
            param.setUnionId(unionId);
            Long employeeId = applyBillDetailObj.getLong("employee.id");
            Long assignmentId = applyBillDetailObj.getLong("assignment.id");
            param.setEmployeeId(employeeId);
            param.setAssignmentId(assignmentId);
            params.add(param);
        }
    }

    /**
     * 新校验验证申请单是否存在人员信息，存在人员信息则对该分录行根据操作权限进行校验
     * 
     * @param extendedDataEntity
     * @return 需校验的分录行；申请单分录为空时返回null
     */
    protected List<DynamicObject> checkHasPersonNew(final ExtendedDataEntity extendedDataEntity,
            final DynamicObjectCollection applyBillEntryColl, final Map<Long, Set<Long>> applyBillEntryPermMap) {

        // An empty entry collection produces a fatal error and returns null, so callers must
        // handle null separately from an empty list.
        final DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        // 申请单分录为空时，报错提示：“单据名称”中无定调薪人员。
        if (SWCObjectUtils.isEmpty(applyBillEntryColl)) {
            final String noPersonMessage = ResManager.loadKDString("“{0}”中无定调薪人员。", "ApplyBillBaseValidator_0",
                    "swc-hcdm-opplugin");
            // 单据名称为空时显示"单据名称"
            final String billName = StringUtils.isEmpty(dataEntity.getString("billname"))
                    ? ResManager.loadKDString("单据名称", "ApplyBillBaseValidator_1", "swc-hcdm-opplugin")
                    : dataEntity.getString("billname");
            // The bill name fills the placeholder, with a fixed label used when the name is empty.
            addFatalErrorMessage(extendedDataEntity, MessageFormat.format(noPersonMessage, billName));
            return null;
        }

        // 申请单分录有数据的话，校验是否有数据权限
        List<DynamicObject> entryObjList = ApplyBillValidateHelper.getValidatorEntryData(applyBillEntryColl,
                applyBillEntryPermMap, dataEntity, this.getOption());

        // 经过新校验方法过滤后，申请单需校验的分录行为空时，报错提示：“单据名称”中无定调薪人员。
        if (entryObjList.isEmpty()) {
            // When the permission filter removes every entry, the same message is added, but an
            // empty list is returned instead of null.
            final String noPersonMessage = ResManager.loadKDString("“{0}”中无定调薪人员。", "ApplyBillBaseValidator_0",
                    "swc-hcdm-opplugin");
            // 单据名称为空时显示"单据名称"
            final String billName = StringUtils.isEmpty(dataEntity.getString("billname"))
                    ? ResManager.loadKDString("单据名称", "ApplyBillBaseValidator_1", "swc-hcdm-opplugin")
                    : dataEntity.getString("billname");
            addFatalErrorMessage(extendedDataEntity, MessageFormat.format(noPersonMessage, billName));
        }

        return entryObjList;
    }

}
