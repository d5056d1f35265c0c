/*
 * Checks that deleteappl removes an application bill in status "A" and refuses one in another
 * status, per row within one batch.
 */
package kd.swc.hcdm.opplugin.activity;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static kd.swc.hcdm.opplugin.canddecapprbill.CandidateTestData.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hcdm.opplugin.canddecapprbill.CandidateTestData;

class CandSetSalActDeleteOpTest {

    @Test
    void deleteApplicationRemovesTheSavedBillAndRefusesAnAuditedOne() {
        CandidateTestData.storeBase();
        // Bill 101 has status "A" and bill 102 status "C". Activity row 51 points to bill 101
        // through activity 41, and row 52 to bill 102 through activity 42.
        store("{\"hcdm_canddecapprbill\": [" + bill(101, 1, "A", "") + ", " + bill(102, 2, "C", "") + "],"
            + "\"hcdm_activitybase\": [{\"id\": 41, \"number\": \"ACT1\", \"activitystatus\": \"10\", \"activityins\": 31},"
            + " {\"id\": 42, \"number\": \"ACT2\", \"activitystatus\": \"10\", \"activityins\": 32}],"
            + "\"hcdm_candsetsalact\": [{\"id\": 51, \"activitybase\": 41, \"onbrdinfoid\": 21, \"candsetsalapplid\": 101,"
            + " \"candsetsalapplnum\": \"CB101\", \"entryentity\": [{\"candidate\": 11}]}, {\"id\": 52, \"activitybase\": 42,"
            + " \"onbrdinfoid\": 22, \"candsetsalapplid\": 102, \"candsetsalapplnum\": \"CB102\","
            + " \"entryentity\": [{\"candidate\": 12}]}]}");

        OperationResult result = run("{\"entity\": \"hcdm_candsetsalact\", \"operation\": \"deleteappl\", \"ids\": [51, 52]}");

        assertFalse(result.isSuccess());
        // Row 51 succeeds and row 52 fails.
        assertEquals(Collections.singletonList(51L), result.getSuccessPkIds());
        // The expected text is CANDIDATE_SET_SALARY_APPL_DEL_TIPS filled with the candidate's
        // name, the candidate's number and bill number CB102.
        assertEquals("候选人赵二（C002）的定薪申请单CB102不是暂存状态，无法删除。",
            result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertNull(stored("hcdm_canddecapprbill", 101));
        // The refused bill stays stored.
        assertNotNull(stored("hcdm_canddecapprbill", 102));
        // After deletion, the row's bill reference reads 0 and activity 41 moves from "10" to
        // "00".
        assertEquals(0L, stored("hcdm_candsetsalact", 51).getLong("candsetsalapplid"));
        assertEquals("00", stored("hcdm_activitybase", 41).getString("activitystatus"));
    }
}
