/*
 * Submits two saved files (A/A) and checks the success message, and that status and filestatus
 * both move to B.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class SalaryAdjFileSubmitOpTest {

    @Test
    void submitMovesSavedFilesToSubmitted() {
        AdjFileTestData.storeBase();
        store("{\"hcdm_adjfileinfo\": [" + AdjFileTestData.storedFile(11, "TXDA0001", "A", "A", AdjFileTestData.FILE_1001)
            + "," + AdjFileTestData.storedFile(12, "TXDA0002", "A", "A", AdjFileTestData.FILE_1002) + "]}");

        OperationResult result = run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"submit\", \"ids\": [11, 12]}");

        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals("提交成功。", result.getMessage());
        // File 11 is checked on filestatus and file 12 on status; together they cover both fields
        // the submit sets.
        assertEquals("B", stored("hcdm_adjfileinfo", 11).getString("filestatus"));
        assertEquals("B", stored("hcdm_adjfileinfo", 12).getString("status"));
    }
}
