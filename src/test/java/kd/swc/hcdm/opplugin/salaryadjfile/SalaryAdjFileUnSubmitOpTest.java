/*
 * Stores two bare submitted files without calling storeBase, runs unsubmit, and expects the cancel
 * message and both status and filestatus set back to A.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class SalaryAdjFileUnSubmitOpTest {

    @Test
    void unsubmitResetsFileStatusToSaved() {
        // Only id and the two statuses are stored, so unsubmit needs no code rule, employee or
        // relation rows.
        store("{\"hcdm_adjfileinfo\": [{\"id\": 21001, \"status\": \"B\", \"filestatus\": \"B\"},"
            + "{\"id\": 21002, \"status\": \"B\", \"filestatus\": \"B\"}]}");

        OperationResult result = run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"unsubmit\", \"ids\": [21001, 21002]}");

        assertTrue(result.isSuccess());
        assertEquals("撤销成功。", result.getMessage());
        for (long id : new long[] {21001L, 21002L}) {
            DynamicObject file = stored("hcdm_adjfileinfo", id);
            assertEquals("A", file.getString("filestatus"));
            assertEquals("A", file.getString("status"));
        }
    }
}
