/*
 * Read helpers for candidate bills. getValidateRepeatAdjFileMap compares each bill with every
 * adjustment file that has the same employee number. For each bill it keeps the file that differs
 * in org, country or pay system and has the latest bsled. The other methods load bills by id or by
 * candidate, and build a composite key from three ids.
 */
package kd.swc.hcdm.business.domain.canddecapprbill;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 候选人定薪申请单数据服务
 */
public final class CandidateDecApprovalBillServiceHelper {

    private static final String BILL_ENTITY = "hcdm_canddecapprbill";

    private CandidateDecApprovalBillServiceHelper() {
    }

    /**
     * 未关联档案的申请单：同一人员在其他组织、属地或体系下最晚失效的调薪档案，key为申请单id
     */
    public static Map<Long, DynamicObject> getValidateRepeatAdjFileMap(DynamicObject[] bills) {
        Map<Long, DynamicObject> result = new HashMap<>(bills.length);
        List<String> empNumbers = Arrays.stream(bills).map(bill -> bill.getString("empnumber"))
            .filter(SWCStringUtils::isNotEmpty).collect(Collectors.toList());
        // Bills without an employee number cannot match any file. When no bill has one, the query
        // is skipped and the map is empty.
        if (empNumbers.isEmpty()) {
            return result;
        }
        DynamicObject[] files = new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalArray(
            "id,number,empnumber,org,country,stdscm,bsed,bsled", new QFilter[] {new QFilter("empnumber", "in", empNumbers)});
        for (DynamicObject bill : bills) {
            for (DynamicObject file : files) {
                boolean samePerson = Objects.equals(bill.getString("empnumber"), file.getString("empnumber"));
                // A file counts as the same file only when org, country and pay system all match,
                // and such files are excluded.
                boolean sameFile = file.getLong("org") == bill.getLong("org.id")
                    && file.getLong("country") == bill.getLong("country.id")
                    && file.getLong("stdscm") == bill.getLong("stdscm.id");
                // Files with no bsled are ignored, because they have no date to compare.
                if (samePerson && !sameFile && file.getDate("bsled") != null) {
                    DynamicObject old = result.get(bill.getLong("id"));
                    // The latest bsled is kept: files ending in March and June give the June one.
                    // On equal dates the first file found stays.
                    if (old == null || file.getDate("bsled").after(old.getDate("bsled"))) {
                        result.put(bill.getLong("id"), file);
                    }
                }
            }
        }
        return result;
    }

    public static Map<Long, DynamicObject> getCandDecApprovalBillDysById(Set<Long> ids) {
        DynamicObject[] bills = new SWCDataServiceHelper(BILL_ENTITY).queryOriginalArray("id,billno,billstatus",
            new QFilter[] {new QFilter("id", "in", ids)});
        return Arrays.stream(bills).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
    }

    /**
     * 候选人未结束（审批不通过、已废弃之外）的申请单
     */
    public static DynamicObject[] getCandidateDecApprovalBillByCandidateIds(Set<Long> candidateIds) {
        QFilter filter = new QFilter("candidate", "in", candidateIds);
        filter.and("billstatus", "not in", Arrays.asList("E", "F"));
        return new SWCDataServiceHelper(BILL_ENTITY).load("id,candidate", filter.toArray());
    }

    public static String getUnionKey(Long billId, Long adjFileId, Long standardItemId) {
        // Joins the three ids with underscores, so 1, 2 and 3 give 1_2_3. A null argument appears
        // as the text null.
        return billId + "_" + adjFileId + "_" + standardItemId;
    }
}
