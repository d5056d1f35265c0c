/*
 * Runs save and delete on the pay variant of the adjustment record, hcdm_decadjrecord_pay. The
 * save test checks what the save fills on a row that has no adjustment reason: reason 1070, data
 * source "4", and, with isFillPersonData set, admin org 5001 derived from the row's empposorgrel
 * 4001. The delete test sends two ids. The record referenced by an hsas_caldecadjrel row is kept
 * and reported, and the other record is deleted.
 */
package kd.swc.hcdm.opplugin.decadjrecord;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static kd.swc.hcdm.opplugin.decadjrecord.DecAdjRecordTestData.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class DecAdjRecordPayOpTest {

    @Test
    void savesWithDefaultReasonAndSource() {
        DecAdjRecordTestData.store();
        OperationResult result = run("{\"entity\": \"hcdm_decadjrecord_pay\", \"operation\": \"save\", \"rows\": ["
            + record(12001, 6001, "2024-03-01", "10000").replace(", \"salaryadjustrsn\": 1070", ", \"empposorgrel\": 4001") + "],"
            + "\"option\": {\"isFillPersonData\": \"true\"}}");

        assertTrue(result.isSuccess(), () -> result.getAllErrorOrValidateInfo().toString());
        DynamicObject saved = stored("hcdm_decadjrecord_pay", 12001);
        assertEquals(1070L, saved.getLong("salaryadjustrsn.id"));
        assertEquals("4", saved.getString("datasource"));
        assertEquals(5001L, saved.getLong("adminorg.id"));
    }

    @Test
    void refusesDeletingRecordsUsedByPayrollCalculation() {
        DecAdjRecordTestData.store();
        store("{\"hcdm_decadjrecord_pay\": [" + record(12011, 6001, "2024-03-01", "10000") + ","
            + record(12012, 6002, "2024-03-01", "3000") + "],"
            + "\"hsas_caldecadjrel\": [{\"id\": 12021, \"decadjrecordid\": 12011, \"caltask\": 9501}]}");

        OperationResult result = run("{\"entity\": \"hcdm_decadjrecord_pay\", \"operation\": \"delete\", \"ids\": [12011, 12012]}");

        // Only 12012 is in the success list, so the referenced record fails alone instead of
        // failing the whole request.
        assertEquals(Arrays.asList(12012L), result.getSuccessPkIds());
        // The message shows the task by its number, not by its id 9501.
        assertEquals("张三（E2001）: 该人员定调薪数据已被核算任务CT001所引用，无法删除。",
            result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertNotNull(stored("hcdm_decadjrecord_pay", 12011));
        assertNull(stored("hcdm_decadjrecord_pay", 12012));
    }
}
