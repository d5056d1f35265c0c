/*
 * Blocks a candidate salary-setting bill on save or submit in two cases, both with fatal errors.
 * The first is when the same candidate already has a different bill of this kind. The second is
 * when the employee already has an employee salary-adjustment bill in progress. Candidate bills
 * already on file are loaded for the whole batch. The in-progress check also runs once for the
 * batch, using one parameter per distinct employee number. A map records each number's position in
 * the parameter list. `validate` then checks each bill for a duplicate first. Only bills without
 * one go on to the in-progress check.
 */
package kd.swc.hcdm.opplugin.validator.canddecapprbill;

import com.google.common.base.Joiner;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sdk.swc.hcdm.common.dto.decadj.intransit.DecAdjInTransitCheckParam;
import kd.sdk.swc.hcdm.common.dto.decadj.intransit.DecAdjInTransitCheckResult;
import kd.swc.hcdm.business.domain.canddecapprbill.CandidateDecApprovalBillServiceHelper;
import kd.swc.hcdm.business.domain.decadj.check.DecAdjInTransitCheckHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CandidateInTransitValidator extends AbstractHRBizRuleBaseValidator {
    private static final Set<String> operateKeys = ImmutableSetUtil.of(
            "save",
            "submit",
            "submiteffect",
            "donothing_wfvalidate");

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (!operateKeys.contains(operateKey) || ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // Keyed by bill id, so `getCandidateDyMap` can leave out the bills being validated and not
        // count a bill as its own duplicate.
        Map<Long, DynamicObject> applyIdMap = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (oldValue, newValue) -> newValue));
        Set<Long> candidateIdSet = new HashSet<>(dataEntities.length);
        applyIdMap.values().forEach(dy -> candidateIdSet.add(dy.getLong("candidate.id")));
        // Candidates that already have another salary-setting bill, outside this batch, keyed by
        // candidate id.
        Map<Long, DynamicObject> candidateIdMap = getCandidateDyMap(applyIdMap, candidateIdSet);
        Map<String, Integer> inTransitParamIndexMap = new HashMap<>(16);
        // Fills `inTransitParamIndexMap` as a side effect. The map must be filled before the loop,
        // which reads it for every bill.
        List<DecAdjInTransitCheckResult> inTransitCheckResults = getDecAdjInTransitCheckResults(inTransitParamIndexMap);
        // A bill flagged as a duplicate is not checked for in-progress bills, so it gets at most
        // one of the two errors.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 已存在候选人定薪申请单时，不再做在途校验
            if (applyBillRepeatCheck(candidateIdMap, dataEntity, dataEntity.getDataEntity())) {
                continue;
            }
            if (!inTransitCheck(dataEntity, inTransitCheckResults, inTransitParamIndexMap)) {
                continue;
            }
        }
    }

    private boolean inTransitCheck(ExtendedDataEntity dataEntity,
                                   List<DecAdjInTransitCheckResult> inTransitCheckResults,
                                   Map<String, Integer> inTransitParamIndexMap) {
        String empNumber = dataEntity.getDataEntity().getString("empnumber");
        String empName = dataEntity.getDataEntity().getString("empname");
        // A bill with an empty employee number has no entry in the map, so it passes this check.
        Integer paramIndex = inTransitParamIndexMap.get(empNumber);
        // {0}（{1}）：在单据编号（{2}）员工定调薪申请单中已有正在进行中的定调薪。
        String repeatOldBillMessage = ResManager.loadKDString("{0}（{1}）：在单据编号（{2}）员工定调薪申请单中已有正在进行中的定调薪。",
                "CandidateValidator_37", "swc-hcdm-opplugin");
        if (paramIndex != null) {
            // The stored index picks the result, so this relies on the results being in the same
            // order as the parameter list built in `getDecAdjInTransitCheckResults`.
            DecAdjInTransitCheckResult result = inTransitCheckResults.get(paramIndex);
            if (result.isInTransit()) {
                Map<String, List<String>> billEntityBillNoMap = result.getBillEntityBillNoMap();
                // Only bills under the `hcdm_applybill` key count. An in-progress result with no
                // numbers under that key does not block the bill.
                List<String> billNos = billEntityBillNoMap.get("hcdm_applybill");
                if (billNos != null && !billNos.isEmpty()) {
                    // Example: an employee named Li with number E01, and in-progress bill numbers
                    // B1 and B2. This gives "Li（E01）" followed by bill numbers "B1,B2".
                    String formatMsg = MessageFormat.format(repeatOldBillMessage, empName, empNumber,
                            Joiner.on(",").join(billNos));
                    addFatalErrorMessage(dataEntity, formatMsg);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean applyBillRepeatCheck(Map<Long, DynamicObject> candidateIdMap, ExtendedDataEntity dataEntity, DynamicObject dynamicObject) {
        long candidateId = dynamicObject.getLong("candidate.id");
        // Found only if another bill, not in this batch, exists for the candidate. The error shows
        // that candidate's name.
        DynamicObject candidateDy = candidateIdMap.get(candidateId);
        // 候选人{0}已存在候选人定薪申请单，无法新建。
        if (Objects.nonNull(candidateDy)) {
            addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("候选人{0}已存在候选人定薪申请单，无法新建。",
                            "CandidateValidator_26", "swc-hcdm-opplugin", candidateDy.getString("name")));
            return true;
        }
        return false;
    }

    /**
     * 生成调薪在途定薪参数
     *
     * @return 调薪在途参数
     */
    private Map<String, DecAdjInTransitCheckParam> getInTransitCheckParam() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Keyed by employee number, so several bills for one employee share a single parameter.
        // Example: two bills with number E01 give one parameter, and both read index 0.
        Map<String, DecAdjInTransitCheckParam> inTransitCheckParamMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billDy = dataEntity.getDataEntity();
            String empNumber = billDy.getString("empnumber");
            if (SWCStringUtils.isNotEmpty(empNumber)) {
                DecAdjInTransitCheckParam param = new DecAdjInTransitCheckParam();
                param.setEmpNumber(empNumber);
                inTransitCheckParamMap.put(empNumber, param);
            }
        }
        return inTransitCheckParamMap;
    }

    /**
     * 定调薪在途校验结果
     *
     * @return 在途校验结果
     */
    private List<DecAdjInTransitCheckResult> getDecAdjInTransitCheckResults(Map<String, Integer> inTransitParamIndexMap) {
        // 定调薪在途检验
        Map<String, DecAdjInTransitCheckParam> inTransitCheckParamMap = getInTransitCheckParam();
        List<DecAdjInTransitCheckParam> inTransitCheckParamList = new ArrayList<>(inTransitCheckParamMap.size());
        int indexInTransit = 0;
        for (Map.Entry<String, DecAdjInTransitCheckParam> mapEntry : inTransitCheckParamMap.entrySet()) {
            // Indexes follow the map's iteration order, and the parameter list is built in the
            // same order. This keeps each index pointing at its own parameter.
            inTransitParamIndexMap.put(mapEntry.getKey(), indexInTransit++);
            inTransitCheckParamList.add(mapEntry.getValue());
        }
        return DecAdjInTransitCheckHelper.inTransitCheckForCandyBill(inTransitCheckParamList);
    }

    private Map<Long, DynamicObject> getCandidateDyMap(Map<Long, DynamicObject> applyIdMap, Set<Long> candidateIdSet) {
        DynamicObject[] existCandidateDecBillDys = CandidateDecApprovalBillServiceHelper.
                getCandidateDecApprovalBillByCandidateIds(candidateIdSet);
        // Leaves out bills being validated in this batch. Re-saving an existing bill therefore
        // does not report it as its own duplicate.
        List<DynamicObject> filterDys = Arrays.stream(existCandidateDecBillDys)
                .filter(dy -> !applyIdMap.containsKey(dy.getLong("id")))
                .collect(Collectors.toList());
        // Maps each remaining bill's candidate by candidate id. If a candidate has several such
        // bills, the last one is kept.
        return filterDys.stream()
                .map(dy -> dy.getDynamicObject("candidate"))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (oldValue, newValue) -> newValue));
    }


}
