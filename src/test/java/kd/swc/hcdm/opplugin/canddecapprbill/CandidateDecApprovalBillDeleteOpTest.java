/*
 * Checks that deleting candidate bills updates the activity links that point at them. Links 51 and
 * 52 tie activities 41 and 42 to bills 103 and 102. Deleting both bills moves link 51 to bill 101,
 * which remains for the same candidate data (n = 1). Link 52 is cleared to 0 and activity 42
 * returns to status "00", because no bill remains for n = 2.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static kd.swc.hcdm.opplugin.canddecapprbill.CandidateTestData.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class CandidateDecApprovalBillDeleteOpTest {

    @Test
    void deletingABillLinksItsActivityToTheRemainingBillOrResetsIt() {
        CandidateTestData.storeBase();
        // Bill 101 is in status F and is not deleted, so it stays available to take over link 51.
        store("{\"hcdm_canddecapprbill\": [" + bill(101, 1, "F", "") + ", " + bill(103, 1, "A", "") + ", "
            + bill(102, 2, "A", "") + "],"
            + "\"hcdm_activitybase\": [{\"id\": 41, \"number\": \"ACT1\", \"activitystatus\": \"10\", \"activityins\": 31},"
            + " {\"id\": 42, \"number\": \"ACT2\", \"activitystatus\": \"10\", \"activityins\": 32}],"
            + "\"hcdm_candsetsalact\": [{\"id\": 51, \"activitybase\": 41, \"onbrdinfoid\": 21, \"candsetsalapplid\": 103,"
            + " \"candsetsalapplnum\": \"CB103\"}, {\"id\": 52, \"activitybase\": 42, \"onbrdinfoid\": 22,"
            + " \"candsetsalapplid\": 102, \"candsetsalapplnum\": \"CB102\"}]}");

        OperationResult result = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"delete\", \"ids\": [103, 102]}");

        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
        assertNull(stored("hcdm_canddecapprbill", 103));
        // The relinked row gets both the remaining bill's id and its number, CB101.
        assertEquals(101L, stored("hcdm_candsetsalact", 51).getLong("candsetsalapplid"));
        assertEquals("CB101", stored("hcdm_candsetsalact", 51).getString("candsetsalapplnum"));
        // A cleared link holds 0 rather than another bill id.
        assertEquals(0L, stored("hcdm_candsetsalact", 52).getLong("candsetsalapplid"));
        assertEquals("00", stored("hcdm_activitybase", 42).getString("activitystatus"));
    }
}
