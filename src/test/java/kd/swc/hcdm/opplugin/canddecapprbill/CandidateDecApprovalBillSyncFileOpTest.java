/*
 * Checks the syncfile push on candidate bills. Only the bill in status "C" is pushed, the other is
 * refused, and the result still reports failure. The first push writes one sync record for bill
 * 101 with bizentityname "3". A second push ends that record in sync status "3" and saves the
 * candidate's file, which the bill then points to with number F001.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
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
        CandidateTestData.storeEmployee();
        store("{\"hcdm_canddecapprbill\": [" + bill(101, 1, "C", "\"synchstatus\": \"30\",") + ", "
            + bill(102, 2, "B", "\"synchstatus\": \"30\",") + "]}");

        // Bill 101 is approved (status C) and bill 102 is only submitted (status B); both are
        // marked synchstatus "30".
        OperationResult result = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"syncfile\", \"ids\": [101, 102]}");

        assertFalse(result.isSuccess());
        // getSuccessPkIds lists the bill that went through even though the overall result failed.
        assertEquals(Collections.singletonList(101L), result.getSuccessPkIds());
        assertEquals("只有申请单状态为“审批通过”才可以进行下推操作。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // The record is found by bill id together with bizentityname "3".
        QFilter[] filters = {new QFilter("billid", "=", 101L), new QFilter("bizentityname", "=", "3")};
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hcdm_appbillsyncrecord");
        assertEquals(1, recordHelper.queryOriginalArray("billid", filters).length);

        // pushed again, the existing record is synced: it ends synced, with the candidate's file saved
        run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"syncfile\", \"ids\": [101]}");
        assertEquals("3", recordHelper.queryOriginalArray("syncstatus", filters)[0].getString("syncstatus"));
        assertEquals("F001", stored("hcdm_adjfileinfo", stored("hcdm_canddecapprbill", 101).getLong("adjfile.id")).getString("number"));
    }
}
