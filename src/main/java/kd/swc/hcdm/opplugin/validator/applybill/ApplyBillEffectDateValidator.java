/*
 * Validates that each apply bill entry's new effective start date falls strictly after the latest
 * start date already recorded for its salary file. Within one call, validate collects the bill ids
 * and loads the entry permissions once for all bills. For each bill, it fetches the entries to
 * check and passes them to checkEffectiveDate in chunks. checkEffectiveDate uses the bill's salary
 * adjustment reason to pick one of two lookups of recorded start dates, and adds fatal errors for
 * entries that fail. Failing entries are also merged into a map that is shared through the
 * operation option variable APPLY_BILL_ENTRY_VALIDATE_MAP.
 */
package kd.swc.hcdm.opplugin.validator.applybill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPermCommonHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillValidateHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 定调薪申请单相关校验
 *
 */
public class ApplyBillEffectDateValidator extends AbstractHRBizRuleBaseValidator {

    /**
     * Collects the entries that failed in this validator instance; only
     * ApplyBillValidateHelper.setApplyBillEntryValidateMap fills it. The map grows across every
     * bill and chunk, and its full contents are serialized into the option variable after each
     * chunk.
     */
    private Map<Long, Set<Long>> applyBillEntryValidateMap = new NullableConcurrentHashMap<>(16, true);

    protected AdjFileApplicationService fileApplicationService = DomainFactory
        .getInstance(AdjFileApplicationService.class);

    @Override
    public void validate() {
        // 单据为空不执行校验逻辑
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // With no bills there is nothing to query, so the permission and service calls are never
        // made.
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }
        Set<Long> applyBillIdSet = new HashSet<>(16);

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            applyBillIdSet.add(dataEntity.getDataEntity().getLong("id"));
        }

        if (applyBillIdSet.isEmpty()) {
            return;
        }

        // 批量获取当前申请单上分录权限
        Map<Long, Set<Long>> applyBillEntryPermMap = ApplyBillPermCommonHelper.batchGetBillEntryPermData(
            applyBillIdSet, SWCPermissionServiceHelper.getCheckRightAppId(this, "0VO5EV13=I9W"));
        // One permission lookup covers every bill in the batch, so the per-bill loop below issues
        // no further permission queries.
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // 获取校验分录数据
            List<DynamicObject> entryObjList = getValidatorEntryData(dataEntity, applyBillEntryPermMap);
            // getValidatorEntryData turns an empty list into null, so this single null test covers
            // both a missing entry list and an empty one.
            if (entryObjList == null) {
                continue;
            }
            // Each chunk holds at most 1,000 entries and is checked and queried on its own; for
            // example, 2,500 entries run as chunks of 1,000, 1,000 and 500.
            List<List<DynamicObject>> entryObjPartList = Lists.partition(entryObjList, 1_000);
            for (List<DynamicObject> entryObjPart : entryObjPartList) {
                // 校验生效日期
                checkEffectiveDate(dataEntity, entryObjPart);
            }
        }
    }

    /**
     * 校验申请表单上的生效日期是否比历史生效日期的还早，如果是向前，不允许提交的
     * 
     * @param dataEntity
     * @param entryObjList
     */
    private void checkEffectiveDate(ExtendedDataEntity dataEntity, List<DynamicObject> entryObjList) {
        // The attribution type comes from the bill header's adjustment reason, so every entry in
        // the chunk is grouped by the same type.
        final String attributionTypeStr = dataEntity.getDataEntity().getString("salaryadjrsn.attributiontype");

        // 每个申请单只关联一个定调薪原因
        final AdjAttributionTypeEnum adjAttributionType = AdjAttributionTypeEnum.getByCode(attributionTypeStr);

        // 归属方案类型：定调薪方案
        final Set<Long> decAttrTypeAdjFileIdSet = new HashSet<>(16);
        // 归属方案类型：调薪项目
        final Map<Long, Set<Long>> adjAttrTypeAdjFileStdItemIdMap = new HashMap<>(16);

        // For the plan attribution type, only the file id matters, because the latest recorded
        // start date is looked up per file.
        if (adjAttributionType == AdjAttributionTypeEnum.DECATTRTYPE) {
            for (DynamicObject applyBillDetailObj : entryObjList) {
                decAttrTypeAdjFileIdSet.add(applyBillDetailObj.getLong("adjfile.id"));
            }
        }

        // For the adjustment item attribution type, the lookup is per file and per standard item,
        // so the helper builds a map from file id to its item ids.
        if (adjAttributionType == AdjAttributionTypeEnum.ADJATTRTYPE) {
            // 归属方案为调薪方案时，档案数对应的薪酬项目id(最外层key为档案数id)
            final Map<Long, Set<Long>> fileItemMap = ApplyBillValidateHelper.getFileItemMap(entryObjList);
            if (null != fileItemMap && !fileItemMap.isEmpty()) {
                adjAttrTypeAdjFileStdItemIdMap.putAll(fileItemMap);
            }
        }

        Map<Long, Date> maxBsedOfFile = null;
        Map<Long, Map<Long, Date>> maxBsedOfFileForAdjBill = null;
        // Only one attribution type applies, so at most one of the two collections is filled and
        // at most one service query runs. If neither is filled, both result maps stay null, and no
        // entry in this chunk can fail.
        if (!CollectionUtils.isEmpty(decAttrTypeAdjFileIdSet)) {
            maxBsedOfFile = fileApplicationService.getMaxBsedOfRecordForDecType(decAttrTypeAdjFileIdSet);
        } else if (!adjAttrTypeAdjFileStdItemIdMap.isEmpty()) {
            maxBsedOfFileForAdjBill = fileApplicationService.getMaxBsedOfRecordForAdjType(adjAttrTypeAdjFileStdItemIdMap);
        }

        List<String> errorMessageList = new ArrayList<>(16);
        for (DynamicObject applyBillDetailObj : entryObjList) {
            Date entBsed = applyBillDetailObj.getDate("startdate");
            // Entries without a start date are skipped and produce no error.
            if (entBsed == null) {
                continue;
            }
            Long adjFileBoId = applyBillDetailObj.getLong("adjfile.id");

            Date maxBsed = null;

            // The type test picks the result map that matches how the lookup was made. For the
            // item type, the date is read from the nested map, first by file id and then by
            // standard item id. A missing file or item leaves maxBsed null, and that entry passes.
            if (null != maxBsedOfFile && AdjAttributionTypeEnum.DECATTRTYPE == adjAttributionType) {
                maxBsed = maxBsedOfFile.get(adjFileBoId);
            } else if (null != maxBsedOfFileForAdjBill && AdjAttributionTypeEnum.ADJATTRTYPE == adjAttributionType) {
                Map<Long, Date> stdItemMaxBsedMap = maxBsedOfFileForAdjBill.get(adjFileBoId);
                if (null != stdItemMaxBsedMap) {
                    Long stdItemId = applyBillDetailObj.getLong("standarditem.id");
                    maxBsed = stdItemMaxBsedMap.get(stdItemId);
                }
            }

            // Only entries that produced an error message are recorded as failed entries.
            if (getMsgByCompareMaxBsed(applyBillDetailObj, maxBsed, entBsed, errorMessageList)) {
                ApplyBillValidateHelper.setApplyBillEntryValidateMap(dataEntity, applyBillDetailObj,
                    applyBillEntryValidateMap);
            }
        }

        // Entries with identical file, employee, item and dates yield the same text, so duplicates
        // are dropped before they are attached to the bill.
        errorMessageList = errorMessageList.stream().distinct().collect(Collectors.toList());

        errorMessageList.forEach(errorMsg -> this.addFatalErrorMessage(dataEntity, errorMsg));

        // Earlier validators in the same operation may already have stored failed entries under
        // this option key. Their JSON is parsed and merged into the field map, joining id sets
        // that share a key. The combined map is then written back, so entries flagged by any
        // validator are kept.
        String validateMapStr = this.getOption().getVariableValue("APPLY_BILL_ENTRY_VALIDATE_MAP", "");
        if (SWCStringUtils.isNotEmpty(validateMapStr)) {
            Map<Long, Set<Long>> optionValidateMap =
                JSON.parseObject(validateMapStr, new TypeReference<Map<Long, Set<Long>>>() {}, new Feature[0]);
            for (Map.Entry<Long, Set<Long>> longSetEntry : optionValidateMap.entrySet()) {
                if (longSetEntry.getValue() != null) {
                    Set<Long> failedEntryIds = applyBillEntryValidateMap.computeIfAbsent(longSetEntry.getKey(),
                        item -> new HashSet<>(16));
                    failedEntryIds.addAll(longSetEntry.getValue());
                }
            }
        }
        this.getOption().setVariableValue("APPLY_BILL_ENTRY_VALIDATE_MAP",
            JSON.toJSONString(applyBillEntryValidateMap));
    }

    private boolean getMsgByCompareMaxBsed(DynamicObject applyBillDetailObj, Date maxBsed, Date entBsed,
        List<String> errorMessageList) {
        // A file or item with no recorded start date has nothing to compare against, so the entry
        // is accepted.
        if (maxBsed == null) {
            return false;
        }
        // The new date must be strictly later than the recorded one. If the latest recorded start
        // is D, an entry starting on D fails, and one starting the day after D passes.
        if (entBsed.compareTo(maxBsed) <= 0) {
            String errorMsgTpl =
                ResManager.loadKDString(
                    "档案编号（{0}）：{1}（{2}）的【{3}】本次定调薪生效日期（{4}）需晚于上一次定调薪生效日期（{5}）。",
                    "ApplyBillBaseValidator_3", "swc-hcdm-opplugin", new Object[0]);
            // {0}
            String fileNumber = applyBillDetailObj.getString("adjfile.number");
            // {1}
            String empName = applyBillDetailObj.getString("employee.name");
            // {2}
            String empNumber = applyBillDetailObj.getString("employee.empnumber");
            // {3}
            String itemName = applyBillDetailObj.getString("standarditem.name");
            // 请格式化时间，不要在资源文件中拼接处理
            // {4}
            String formatEntBsed = HRInteDateTimeUtil.formatDate("hcdm_decadjrecord", "startdate", entBsed);
            // {5}
            String formatMaxBsed = HRInteDateTimeUtil.formatDate("hcdm_decadjrecord", "startdate", maxBsed);
            // The placeholders {0} to {5} are filled in the order shown above. Both dates are
            // formatted using the hcdm_decadjrecord startdate field's settings.
            String errorMsg = MessageFormat.format(errorMsgTpl, fileNumber, empName, empNumber, itemName,
                formatEntBsed, formatMaxBsed);
            errorMessageList.add(errorMsg);
            return true;
        }
        return false;
    }

    private List<DynamicObject> getValidatorEntryData(ExtendedDataEntity dataEntity,
       Map<Long, Set<Long>> applyBillEntryPermMap) {
        DynamicObject applyBillObj = dataEntity.getDataEntity();
        DynamicObjectCollection applyBillEntryColl = applyBillObj.getDynamicObjectCollection("applybillent");
        // 获取校验分录数据
        List<DynamicObject> entryObjList = ApplyBillValidateHelper.getValidatorEntryData(applyBillEntryColl,
            applyBillEntryPermMap, applyBillObj, this.getOption());
        // An empty list is returned as null, so the caller needs only one check.
        if (entryObjList == null || entryObjList.size() == 0) {
            return null;
        }
        return entryObjList;
    }
}
