/*
 * Runs the donothing_wfrejecttosubmit operation on a bill stored with status B, and checks that it
 * succeeds and that the bill's stored status afterwards is G.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static kd.swc.hcdm.opplugin.canddecapprbill.CandidateTestData.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class CandidateDecApprovalBillWfRejectToSubmitOpTest {

    @Test
    void rejectToSubmitterStoresStatusG() {
        CandidateTestData.storeBase();
        store("{\"hcdm_canddecapprbill\": [" + bill(101, 1, "B", "") + "]}");

        // The request names the bill by id only, so the bill must be stored before the run.
        OperationResult result = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"donothing_wfrejecttosubmit\","
            + " \"ids\": [101]}");

        assertTrue(result.isSuccess());
        assertEquals("G", stored("hcdm_canddecapprbill", 101).getString("billstatus"));
    }
}
