/*
 * Checks that the candidate bill approval operations close the linked onboarding activity.
 * wfauditpass on a submitted bill sets it to "C", sets activity 41 to "30" with isactright, and
 * sets instance 31's task status to "2". submiteffect takes a bill in status A straight to "C",
 * and the assertion reads activity 42's status, which becomes "30".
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

class CandidateDecApprovalBillApproveOpTest {

    @Test
    void approvalEndsTheLinkedActivityAndCompletesItsTask() {
        CandidateTestData.storeBase();
        // Activity 41 starts at status "10" and points to activity instance 31, whose task the
        // approval must complete.
        store("{\"hcdm_activitybase\": [{\"id\": 41, \"number\": \"ACT1\", \"activitystatus\": \"10\", \"activityins\": 31}],"
            + "\"hcdm_canddecapprbill\": [" + bill(101, 1, "B", "") + "]}");

        OperationResult result = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"wfauditpass\", \"ids\": [101]}");

        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals("C", stored("hcdm_canddecapprbill", 101).getString("billstatus"));
        assertEquals("30", stored("hcdm_activitybase", 41).getString("activitystatus"));
        assertTrue(stored("hcdm_activitybase", 41).getBoolean("isactright"));
        // The task status is read from the activity instance row that activity 41 names.
        assertEquals("2", stored("hrcs_activityins", 31).getString("taskstatus"));
    }

    @Test
    void submitAndEffectAuditsTheBillAndEndsItsActivity() {
        CandidateTestData.storeBase();
        store("{\"hcdm_canddecapprbill\": [" + bill(102, 2, "A", "") + "]}");

        OperationResult result = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"submiteffect\", \"ids\": [102]}");

        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals("C", stored("hcdm_canddecapprbill", 102).getString("billstatus"));
        assertEquals("30", stored("hcdm_activitybase", 42).getString("activitystatus"));
    }
}
