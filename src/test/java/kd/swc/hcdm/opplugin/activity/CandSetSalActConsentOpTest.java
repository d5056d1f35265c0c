/*
 * Checks that consent on one batch ends the open activity and refuses the one already ended,
 * judging each row separately.
 */
package kd.swc.hcdm.opplugin.activity;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hcdm.opplugin.canddecapprbill.CandidateTestData;

class CandSetSalActConsentOpTest {

    @Test
    void consentEndsAnOpenActivityAndRefusesAnEndedOne() {
        CandidateTestData.storeBase();
        // Activity 41 (ACT1) is stored with status "30", the value the test expects for an ended
        // activity.
        store("{\"hcdm_activitybase\": [{\"id\": 41, \"number\": \"ACT1\", \"activitystatus\": \"30\", \"activityins\": 31}]}");

        OperationResult result = run("{\"entity\": \"hcdm_candsetsalact\", \"operation\": \"consent\", \"ids\": [51, 52]}");

        assertFalse(result.isSuccess());
        // Only 52 succeeds; 51 gets the refusal that names ACT1.
        assertEquals(Collections.singletonList(52L), result.getSuccessPkIds());
        assertEquals("候选人定薪协作ACT1已结束，不需要再次结束。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // Activity 42 ends at "30" and its instance 32 at task status "2", while instance 31 keeps
        // "1".
        assertEquals("30", stored("hcdm_activitybase", 42).getString("activitystatus"));
        assertEquals("2", stored("hrcs_activityins", 32).getString("taskstatus"));
        assertEquals("1", stored("hrcs_activityins", 31).getString("taskstatus"));
    }
}
