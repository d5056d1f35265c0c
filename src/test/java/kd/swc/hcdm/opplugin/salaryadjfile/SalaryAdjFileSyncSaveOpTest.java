/*
 * Runs saveafterauditnoverify on one row given as already audited (C/C) with stdscm 0. It expects
 * success, a rule number, the C file status kept as given, and the name copied from employee 1001.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class SalaryAdjFileSyncSaveOpTest {

    @Test
    void syncSaveStoresAnAuditedFileWithoutChecks() {
        AdjFileTestData.storeBase();

        OperationResult result = run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"saveafterauditnoverify\","
            + " \"rows\": [{\"status\": \"C\", \"filestatus\": \"C\", \"bsed\": \"2024-01-01\", "
            + AdjFileTestData.FILE_1001.replace("\"stdscm\": 701", "\"stdscm\": 0") + "}]}");

        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
        DynamicObject file = stored("hcdm_adjfileinfo", (Long) result.getSuccessPkIds().get(0));
        assertEquals("TXDA0001", file.getString("number"));
        assertEquals("C", file.getString("filestatus"));
        // The row names no employee name, so 张三 comes from hsbs_employee row 1001.
        assertEquals("张三", file.getString("name"));
    }
}
