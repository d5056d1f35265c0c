/*
 * Runs audit on one submitted file (B/B) and expects it to stop at the personnel licence check,
 * leaving the file status at B.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class SalaryAdjFileAuditOpTest {

    @Test
    void auditEndsAtTheRefusingLicenceCheck() {
        AdjFileTestData.storeBase();
        store("{\"hcdm_adjfileinfo\": [" + AdjFileTestData.storedFile(11, "TXDA0001", "B", "B", AdjFileTestData.FILE_1001)
            + "]}");

        OperationResult result = run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"audit\", \"ids\": [11]}");

        assertFalse(result.isSuccess());
        // Only the first message is checked; any later messages are not asserted.
        assertEquals("人员许可校验未通过，请联系管理员分配许可。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("B", stored("hcdm_adjfileinfo", 11).getString("filestatus"));
    }
}
