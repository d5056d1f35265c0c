/*
 * Deletes three decision records in one run and checks that the delete refuses only the one
 * already flagged isdeleted. Records 11001 and 11002 are removed from the store and reported as
 * success ids. Record 11003 stays stored and gets the single error message, carrying its pk value.
 */
package kd.swc.hcdm.opplugin.decadjrecord;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static kd.swc.hcdm.opplugin.decadjrecord.DecAdjRecordTestData.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class DecAdjRecordDeleteOpTest {

    @Test
    void deletesRecordsAndRefusesDeletedOnes() {
        DecAdjRecordTestData.store();
        // String.replace changes every closing brace in the text, so isdeleted is added exactly
        // once only when the record JSON holds a single closing brace.
        store("{\"hcdm_decadjrecord\": [" + record(11001, 6001, "2024-03-01", "10000") + ","
            + record(11002, 6002, "2024-03-01", "3000") + ","
            + record(11003, 6001, "2024-01-01", "9000").replace("}", ", \"isdeleted\": true}") + "]}");

        OperationResult result = run("{\"entity\": \"hcdm_decadjrecord\", \"operation\": \"delete\", \"ids\": [11001, 11002, 11003]}");

        assertEquals(Arrays.asList(11001L, 11002L), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals(11003L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("已删除的数据不允许删除操作。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertNull(stored("hcdm_decadjrecord", 11001));
        assertNull(stored("hcdm_decadjrecord", 11002));
        assertNotNull(stored("hcdm_decadjrecord", 11003));
    }
}
