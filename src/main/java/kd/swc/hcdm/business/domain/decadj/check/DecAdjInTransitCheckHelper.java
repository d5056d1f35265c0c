/*
 * Finds in-transit bills for each check parameter, meaning bills whose billstatus is not C, E or
 * F. Each call loads all such apply bills, and optionally candidate bills, once, then matches
 * every parameter against them in memory. Each result maps an entity number to the matching bill
 * numbers, and the results list follows the order of params.
 */
package kd.swc.hcdm.business.domain.decadj.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.dto.decadj.intransit.DecAdjInTransitCheckParam;
import kd.sdk.swc.hcdm.common.dto.decadj.intransit.DecAdjInTransitCheckResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 定调薪在途校验：未结束（未审核通过、未驳回、未废弃）的定调薪申请单与候选人定薪申请单中是否已有该档案或员工。
 * 结果与参数按位置一一对应。
 */
public class DecAdjInTransitCheckHelper {

    private static final String APPLY_BILL = "hcdm_applybill";

    private static final String CANDIDATE_BILL = "hcdm_canddecapprbill";

    /** 已结束的单据状态：已审核、审核不通过、已废弃 */
    private static final String[] FINISHED_STATUS = {"C", "E", "F"};

    private DecAdjInTransitCheckHelper() {
    }

    /**
     * Records are checked against both apply bills and candidate bills, with no exclusions.
     */
    public static List<DecAdjInTransitCheckResult> inTransitCheckForDecAdjRecord(List<DecAdjInTransitCheckParam> params) {
        return check(params, Collections.emptyList(), true);
    }

    /**
     * The excluded bill numbers are filtered out of both the apply bill query and the candidate
     * bill query.
     */
    public static List<DecAdjInTransitCheckResult> inTransitCheckForApplyBill(List<DecAdjInTransitCheckParam> params,
            List<String> excludedBillNos) {
        return check(params, excludedBillNos, true);
    }

    /**
     * Only apply bills are checked here, so the results carry no hcdm_canddecapprbill key.
     */
    public static List<DecAdjInTransitCheckResult> inTransitCheckForCandyBill(List<DecAdjInTransitCheckParam> params) {
        return check(params, Collections.emptyList(), false);
    }

    private static List<DecAdjInTransitCheckResult> check(List<DecAdjInTransitCheckParam> params,
            List<String> excludedBillNos, boolean withCandidateBills) {
        List<DecAdjInTransitCheckResult> results = new ArrayList<>(params.size());
        // Empty input returns at once without querying.
        if (params.isEmpty()) {
            return results;
        }
        // Bills are loaded in full with their entries because applybillent rows are inspected
        // below; how many are loaded depends on the number of open bills, not on params.
        DynamicObject[] applyBills = queryUnfinishedBills(APPLY_BILL, excludedBillNos);
        DynamicObject[] candidateBills = withCandidateBills ? queryUnfinishedBills(CANDIDATE_BILL, excludedBillNos)
                : new DynamicObject[0];
        for (DecAdjInTransitCheckParam param : params) {
            DecAdjInTransitCheckResult result = new DecAdjInTransitCheckResult();
            List<String> applyBillNos = new ArrayList<>(2);
            for (DynamicObject bill : applyBills) {
                boolean contains = bill.getDynamicObjectCollection("applybillent").stream()
                        .anyMatch(entry -> matches(param, entry));
                if (contains && !applyBillNos.contains(bill.getString("billno"))) {
                    applyBillNos.add(bill.getString("billno"));
                }
            }
            // The apply key is always present, possibly with an empty list.
            result.getBillEntityBillNoMap().put(APPLY_BILL, applyBillNos);
            if (withCandidateBills) {
                List<String> candidateBillNos = new ArrayList<>(2);
                for (DynamicObject bill : candidateBills) {
                    // Candidate bills are matched only by employee number; a param without one
                    // matches none.
                    if (SWCStringUtils.isNotEmpty(param.getEmpNumber())
                            && param.getEmpNumber().equals(bill.getString("empnumber"))) {
                        candidateBillNos.add(bill.getString("billno"));
                    }
                }
                result.getBillEntityBillNoMap().put(CANDIDATE_BILL, candidateBillNos);
            }
            results.add(result);
        }
        return results;
    }

    /**
     * 有档案时按档案匹配，否则按员工，只有工号时按工号
     */
    private static boolean matches(DecAdjInTransitCheckParam param, DynamicObject entry) {
        // Only the first non-empty key is used. With adjFileBoId 7 and employeeId 5, only
        // adjfile.id is compared, and a mismatch there returns false without trying the employee.
        if (isNotEmptyId(param.getAdjFileBoId())) {
            return param.getAdjFileBoId() == entry.getLong("adjfile.id");
        }
        if (isNotEmptyId(param.getEmployeeId())) {
            return param.getEmployeeId() == entry.getLong("employee.id");
        }
        return SWCStringUtils.isNotEmpty(param.getEmpNumber())
                && Objects.equals(param.getEmpNumber(), entry.getString("employee.empnumber"));
    }

    private static boolean isNotEmptyId(Long id) {
        return id != null && id != 0L;
    }

    private static DynamicObject[] queryUnfinishedBills(String entity, List<String> excludedBillNos) {
        QFilter filter = new QFilter("billstatus", "not in", FINISHED_STATUS);
        // The billno condition is added only when there are numbers to exclude.
        if (!excludedBillNos.isEmpty()) {
            filter.and("billno", "not in", excludedBillNos);
        }
        return new SWCDataServiceHelper(entity).loadDynamicObjectArray(new QFilter[] {filter});
    }
}
