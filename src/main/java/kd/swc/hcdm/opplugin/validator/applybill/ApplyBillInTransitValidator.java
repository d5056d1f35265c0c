/*
 * Rejects apply bill entries whose employee's salary file already has a salary adjustment in
 * progress on another apply bill or on a candidate approval bill. The entries each user may check
 * are loaded once for the whole batch using the bills' entry permissions. Each bill's entries are
 * sent in chunks to DecAdjInTransitCheckHelper, together with the bill's own number. Every entry
 * reported as in transit adds a fatal error and is recorded as failed. At the end, the failed
 * entries are merged into the operation option variable APPLY_BILL_ENTRY_VALIDATE_MAP, which other
 * validators in the same operation share.
 */
package kd.swc.hcdm.opplugin.validator.applybill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sdk.swc.hcdm.common.dto.decadj.intransit.DecAdjInTransitCheckParam;
import kd.sdk.swc.hcdm.common.dto.decadj.intransit.DecAdjInTransitCheckResult;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillPermCommonHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillValidateHelper;
import kd.swc.hcdm.business.domain.decadj.check.DecAdjInTransitCheckHelper;
import kd.swc.hcdm.common.applybill.constants.ApplyBillConstants;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 定调薪申请单相关校验
 *
 */
public class ApplyBillInTransitValidator extends AbstractHRBizRuleBaseValidator implements ApplyBillConstants {

    /**
     * Gathers the failed entries from every bill and chunk in this run. It is merged with the
     * option variable once, after all bills have been checked.
     */
    private Map<Long, Set<Long>> applyBillEntryValidateMap = new NullableConcurrentHashMap<>(16, true);

    @Override
    public void validate() {
        // 单据为空不执行校验逻辑
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }
        // 校验是否存在进行中的定调薪异动
        inTransitCheck();
    }

    private void inTransitCheck() {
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
        // The permission map is built once above and reused for every bill.
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // 获取校验分录数据
            List<DynamicObject> entryObjList = getValidatorEntryData(dataEntity, applyBillEntryPermMap);
            if (entryObjList == null) {
                continue;
            }
            // Each chunk of at most 1,000 entries makes its own in-transit helper call.
            List<List<DynamicObject>> entryObjPartList = Lists.partition(entryObjList, 1_000);
            for (List<DynamicObject> entryObjPart : entryObjPartList) {
                // 判断是否存在冲突的定调薪异动
                checkRepeatDecAdj(dataEntity, entryObjPart);
            }
        }

        // This merges the failed entries that earlier validators stored as JSON under the same
        // key, joining id sets per key, and writes back the union. Entries that failed elsewhere
        // therefore stay recorded after this validator runs.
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

    private List<DynamicObject> getValidatorEntryData(ExtendedDataEntity dataEntity,
        Map<Long, Set<Long>> applyBillEntryPermMap) {
        DynamicObject applyBillObj = dataEntity.getDataEntity();
        DynamicObjectCollection applyBillEntryColl = applyBillObj.getDynamicObjectCollection("applybillent");
        // 获取校验分录数据
        List<DynamicObject> entryObjList = ApplyBillValidateHelper.getValidatorEntryData(applyBillEntryColl,
            applyBillEntryPermMap, applyBillObj, this.getOption());
        // Both a missing list and an empty list come back as null.
        if (entryObjList == null || entryObjList.size() == 0) {
            return null;
        }
        return entryObjList;
    }


    /**
     * Parameters are built in the same order as the entries; checkRepeatDecAdj relies on that
     * order to match each result back to its entry.
     */
    private List<DecAdjInTransitCheckParam> getInTransitCheckParam(List<DynamicObject> applyBillDetailColl) {
        List<DecAdjInTransitCheckParam> inTransitCheckParams = new ArrayList<>(applyBillDetailColl.size());
        for (DynamicObject applyBillDetailObj : applyBillDetailColl) {
            DecAdjInTransitCheckParam param = new DecAdjInTransitCheckParam();
            param.setAdjFileBoId(applyBillDetailObj.getLong("adjfile.id"));
            param.setEmployeeId(applyBillDetailObj.getLong("employee.id"));
            param.setEmpNumber(applyBillDetailObj.getString("employee.empnumber"));
            inTransitCheckParams.add(param);
        }
        return inTransitCheckParams;
    }

    private void checkRepeatDecAdj(ExtendedDataEntity dataEntity, List<DynamicObject> applyBillDetailColl) {
        if (dataEntity == null || SWCObjectUtils.isEmpty(applyBillDetailColl)) {
            return;
        }
        String billNo = dataEntity.getDataEntity().getString("billno");

        List<DecAdjInTransitCheckParam> inTransitCheckParams = getInTransitCheckParam(applyBillDetailColl);
        // The helper receives the current bill's number along with one parameter per entry. Its
        // results are read by position, so they must match the parameters in count and order.
        List<DecAdjInTransitCheckResult> inTransitCheckResults = DecAdjInTransitCheckHelper.inTransitCheckForApplyBill(
            inTransitCheckParams, Lists.newArrayList(billNo));

        Set<String> errorMsgSet = new HashSet<>(16);
        String repeatOldBillMessage =
            ResManager.loadKDString("档案编号（{0}）: {1}（{2}） 在单据编号（{3}）员工定调薪申请单中已有正在进行中的定调薪。",
                "ApplyBillBaseValidator_2", "swc-hcdm-opplugin", new Object[0]);

        // The index i of the results corresponds to entry i of this chunk. An entry that is in
        // transit, but has no bill numbers under either bill entity key, produces no error and is
        // not recorded.
        for (int index = 0; index < applyBillDetailColl.size(); index++) {
            DynamicObject applyBillDetailObj = applyBillDetailColl.get(index);
            DecAdjInTransitCheckResult result = inTransitCheckResults.get(index);
            if (result.isInTransit()) {
                Map<String, List<String>> billEntityBillNoMap = result.getBillEntityBillNoMap();
                String adjFileNumber = applyBillDetailObj.getString("adjfilev.number");
                String empName = applyBillDetailObj.getString("employee.name");
                String empNumber = applyBillDetailObj.getString("employee.empnumber");
                // Bill numbers under hcdm_applybill are joined with commas into placeholder {3}.
                // For example, two matches, A and B, read as "A,B".
                List<String> billNos = billEntityBillNoMap.get("hcdm_applybill");
                String formatMsg;
                if (billNos != null && !billNos.isEmpty()) {
                    formatMsg =
                        MessageFormat.format(repeatOldBillMessage, adjFileNumber, empName, empNumber, Joiner.on(",").join(billNos));
                    errorMsgSet.add(formatMsg);
                    ApplyBillValidateHelper.setApplyBillEntryValidateMap(dataEntity, applyBillDetailObj,
                        this.applyBillEntryValidateMap);
                }
                // Bill numbers under hcdm_canddecapprbill use a separate message from
                // HCDMErrInfoEnum. A single entry can therefore add both messages.
                List<String> candBillNos = billEntityBillNoMap.get("hcdm_canddecapprbill");
                if (candBillNos != null && !candBillNos.isEmpty()) {
                    formatMsg = HCDMErrInfoEnum.ADJ_APPR_BILL_EMPLOYEE_EXISTS_CANDIDATE.getMsg(empName, empNumber,
                        Joiner.on(",").join(candBillNos));
                    errorMsgSet.add(formatMsg);
                    ApplyBillValidateHelper.setApplyBillEntryValidateMap(dataEntity, applyBillDetailObj,
                        this.applyBillEntryValidateMap);
                }
            }
        }

        // The set removes duplicate messages, so each distinct text is attached to the bill only
        // once, in no fixed order.
        if (!errorMsgSet.isEmpty()) {
            for (String formatMsg : errorMsgSet) {
                this.addFatalErrorMessage(dataEntity, formatMsg);
            }
        }
    }
}
