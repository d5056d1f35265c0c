/*
 * Checks that deleting adjustment files removes only the files still in status A and refuses the
 * others row by row. It also checks that a deleted file's number is handed out again by the next
 * save. Base rows come from AdjFileTestData.storeBase, extra files are stored with store,
 * operations go through run, and the outcome is read back with stored.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class AdjFileDeleteOpTest {

    @Test
    void deleteGivesSavedFilesNumbersBackToTheCodeRule() {
        AdjFileTestData.storeBase();
        // File 11 is in status A and file 12 in status B, and both carry numbers the code rule has
        // not issued, since its lastserial is 0.
        store("{\"hcdm_adjfileinfo\": [" + AdjFileTestData.storedFile(11, "TXDA0007", "A", "A", AdjFileTestData.FILE_1001)
            + "," + AdjFileTestData.storedFile(12, "TXDA0008", "B", "B", AdjFileTestData.FILE_1002) + "]}");

        OperationResult result = run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"delete\", \"ids\": [11, 12]}");

        // The whole result reports failure even though file 11 is still deleted below, so a
        // refused row does not stop the other rows.
        assertFalse(result.isSuccess());
        assertEquals("档案编号(TXDA0008)：只能删除暂存的数据。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertNull(stored("hcdm_adjfileinfo", 11));
        assertNotNull(stored("hcdm_adjfileinfo", 12));

        OperationResult saved = run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"save\", \"rows\": [{"
            + "\"bsed\": \"2024-01-01\", " + AdjFileTestData.FILE_1001 + "}]}");
        // Expecting TXDA0007 rather than TXDA0001, with the rule still at lastserial 0, checks
        // that the number freed by deleting file 11 is issued first.
        assertEquals("TXDA0007", stored("hcdm_adjfileinfo", (Long) saved.getSuccessPkIds().get(0)).getString("number"));

        // a file just saved is in status A, so it can be deleted and its number is reused
        assertTrue(run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"delete\", \"ids\": "
            + saved.getSuccessPkIds() + "}").isSuccess());
        // A second round of save, delete and save must give TXDA0007 again, so a freed number can
        // be reused more than once.
        saved = run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"save\", \"rows\": [{"
            + "\"bsed\": \"2024-02-01\", " + AdjFileTestData.FILE_1001 + "}]}");
        assertEquals("TXDA0007", stored("hcdm_adjfileinfo", (Long) saved.getSuccessPkIds().get(0)).getString("number"));
    }
}
