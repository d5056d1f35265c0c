package kd.swc.hcdm.opplugin.canddecapprbill;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.canddecapprbill.CandidateTestData.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class CandidateDecApprovalBillSyncFileOpTest {

    @Test
    void pushRecordsSyncRowsForAnAuditedBillAndRefusesOneNotAudited() {
        CandidateTestData.storeBase();
        store("{\"hcdm_canddecapprbill\": [" + bill(101, 1, "C", "\"synchstatus\": \"30\",") + ", "
            + bill(102, 2, "B", "\"synchstatus\": \"30\",") + "]}");

        OperationResult result = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"syncfile\", \"ids\": [101, 102]}");

        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList(101L), result.getSuccessPkIds());
        assertEquals("只有申请单状态为“审批通过”才可以进行下推操作。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(1, new SWCDataServiceHelper("hcdm_appbillsyncrecord").queryOriginalArray("billid,bizentityname",
            new QFilter[] {new QFilter("billid", "=", 101L), new QFilter("bizentityname", "=", "3")}).length);
    }
}
