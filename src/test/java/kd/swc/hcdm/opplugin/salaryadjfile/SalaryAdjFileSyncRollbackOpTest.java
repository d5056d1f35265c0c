/*
 * Runs rollback4sync on two audited files and checks that both move to file status E. It also
 * checks that the hrdm_0decadjrecordsync rows reached through them are deleted. The chain runs
 * from a file to its hcdm_decadjrecord (adjfile) to sync rows whose hrdmbizid is that record's id.
 * Row 63 points at 59, which is no stored record, and must remain.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class SalaryAdjFileSyncRollbackOpTest {

    @Test
    void rollbackAbandonsTheSyncedFilesAndDropsTheirSyncRows() {
        AdjFileTestData.storeBase();
        // Records 51 and 52 belong to files 11 and 12, and sync rows 61 and 62 point at those
        // records.
        store("{\"hcdm_adjfileinfo\": [" + AdjFileTestData.storedFile(11, "TXDA0001", "C", "C", AdjFileTestData.FILE_1001)
            + "," + AdjFileTestData.storedFile(12, "TXDA0002", "C", "C", AdjFileTestData.FILE_1002) + "],"
            + "\"hcdm_decadjrecord\": [{\"id\": 51, \"adjfile\": 11}, {\"id\": 52, \"adjfile\": 12}],"
            + "\"hrdm_0decadjrecordsync\": [{\"id\": 61, \"hrdmbizid\": 51}, {\"id\": 62, \"hrdmbizid\": 52},"
            + " {\"id\": 63, \"hrdmbizid\": 59}]}");

        OperationResult result = run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"rollback4sync\", \"ids\": [11, 12]}");

        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals("E", stored("hcdm_adjfileinfo", 11).getString("filestatus"));
        assertEquals("E", stored("hcdm_adjfileinfo", 12).getString("filestatus"));
        assertNull(stored("hrdm_0decadjrecordsync", 61));
        assertNull(stored("hrdm_0decadjrecordsync", 62));
        // Proves the delete is limited to the records of the rolled-back files rather than
        // clearing the table.
        assertNotNull(stored("hrdm_0decadjrecordsync", 63));
    }
}
