/*
 * Checks that createappl builds one bill per activity row, links each bill back to its row and
 * reports the bill count.
 */
package kd.swc.hcdm.opplugin.activity;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hcdm.opplugin.canddecapprbill.CandidateTestData;

class CreateApplOpTest {

    @Test
    void createApplicationPushesOnboardingRowsIntoBillsAndReportsTheCount() {
        CandidateTestData.storeBase();

        OperationResult result = run("{\"entity\": \"hcdm_candsetsalact\", \"operation\": \"createappl\", \"ids\": [51, 52]}");

        // The supplier prints the error list only when this assertion fails.
        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals(2, result.getBillCount());
        assertEquals(Arrays.asList(51L, 52L), result.getSuccessPkIds());
        DynamicObject act = stored("hcdm_candsetsalact", 51);
        // The bill is found through the id written into candsetsalapplid, so this also checks the
        // link back.
        DynamicObject bill = stored("hcdm_canddecapprbill", act.getLong("candsetsalapplid"));
        // The expected bill has number "CSA-OB21", status "A", candidate 11 and one entry row,
        // while activity 41 reads "10".
        assertEquals("CSA-OB21", bill.getString("billno"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(11L, bill.getLong("candidate.id"));
        assertEquals(1, bill.getDynamicObjectCollection("entryentity").size());
        assertEquals("10", stored("hcdm_activitybase", 41).getString("activitystatus"));
    }
}
