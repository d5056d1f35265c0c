/*
 * Checks that the abandon operation on sync records changes records in status 1 or 2 to status 4
 * and refuses a record in status 3. The operation is expected to handle each record on its own:
 * the refused record gets one error and keeps its status, while the others are still abandoned.
 */
package kd.swc.hcdm.opplugin.syncrecord;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

class SyncRecordAbandonOpTest {

    @Test
    void abandonsPendingAndFailedPushesAndRefusesOthers() {
        // Record 11003 belongs to employee E12003, so its error can be recognized by that employee
        // number.
        store("{\"hsbs_employee\": [{\"id\": 12001, \"empnumber\": \"E12001\"}, {\"id\": 12003, \"empnumber\": \"E12003\"}],"
            + "\"hcdm_appbillsyncrecord\": [{\"id\": 11001, \"syncstatus\": \"1\", \"employee\": 12001},"
            + "{\"id\": 11002, \"syncstatus\": \"2\", \"employee\": 12001},"
            + "{\"id\": 11003, \"syncstatus\": \"3\", \"employee\": 12003}]}");

        OperationResult result = run("{\"entity\": \"hcdm_appbillsyncrecord\", \"operation\": \"abandon\","
            + "\"ids\": [11001, 11002, 11003]}");

        // The operation as a whole reports failure, yet the two valid records are still listed as
        // succeeded.
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList(11001L, 11002L), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        IOperateInfo error = result.getAllErrorOrValidateInfo().get(0);
        assertEquals(11003L, error.getPkValue());
        // The full message is passed as the failure text, so a mismatch shows what was actually
        // reported.
        assertTrue(error.getMessage().startsWith("E12003"), error.getMessage());
        assertEquals("4", stored("hcdm_appbillsyncrecord", 11001).getString("syncstatus"));
        assertEquals("4", stored("hcdm_appbillsyncrecord", 11002).getString("syncstatus"));
        assertEquals("3", stored("hcdm_appbillsyncrecord", 11003).getString("syncstatus"));
    }
}
