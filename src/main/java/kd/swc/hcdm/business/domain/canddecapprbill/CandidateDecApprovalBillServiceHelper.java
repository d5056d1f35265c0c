package kd.swc.hcdm.business.domain.canddecapprbill;

/**
 * 候选人定薪申请单数据服务
 */
public final class CandidateDecApprovalBillServiceHelper {

    private CandidateDecApprovalBillServiceHelper() {
    }

    public static String getUnionKey(Long billId, Long adjFileId, Long standardItemId) {
        return billId + "_" + adjFileId + "_" + standardItemId;
    }
}
