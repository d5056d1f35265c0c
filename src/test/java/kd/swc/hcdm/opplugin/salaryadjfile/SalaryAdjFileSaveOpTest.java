/*
 * Saves two new files in one call and checks that each gets the next rule number, file status A,
 * and a boid equal to its own id. A third save then uses employee 1001's assignment under salary
 * org 101 from 2024-06-01. It is refused because TXDA0001 already holds that assignment from
 * 2024-01-01 with no end date.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class SalaryAdjFileSaveOpTest {

    @Test
    void savesNewFilesWithRuleNumbersAndRefusesAnOverlappingFile() {
        AdjFileTestData.storeBase();

        OperationResult result = run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"save\", \"rows\": ["
            + "{\"bsed\": \"2024-01-01\", " + AdjFileTestData.FILE_1001 + "},"
            + "{\"bsed\": \"2024-01-01\", " + AdjFileTestData.FILE_1002 + "}]}");

        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals(2, result.getSuccessPkIds().size());
        for (int i = 0; i < 2; i++) {
            DynamicObject file = stored("hcdm_adjfileinfo", (Long) result.getSuccessPkIds().get(i));
            // TXDA0001 and TXDA0002 follow from the rule's prefix TXDA, serial length 4 and
            // lastserial 0. The test relies on getSuccessPkIds listing ids in row order.
            assertEquals("TXDA000" + (i + 1), file.getString("number"));
            assertEquals("A", file.getString("filestatus"));
            assertEquals(file.getLong("id"), file.getLong("boid"));
        }

        // same assignment as the first file, another salary org, a period that overlaps it
        OperationResult third = run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"save\", \"rows\": [{"
            + "\"bsed\": \"2024-06-01\", " + AdjFileTestData.FILE_1001.replace("\"org\": 100", "\"org\": 101") + "}]}");

        assertFalse(third.isSuccess());
        assertEquals(1, third.getAllErrorOrValidateInfo().size());
        // Nothing follows the tilde in 2024-01-01~ because the existing file has no end date.
        assertEquals("该组织分配号A001在2024-01-01~已被关联到定调薪档案 TXDA0001，无法新增，请调整后再试。",
            third.getAllErrorOrValidateInfo().get(0).getMessage());
    }
}
