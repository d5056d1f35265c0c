/*
 * Unaudits two coefficient tables in one run and checks that the operation decides per row. Table
 * 31001, which two coefficients reference, is refused with one message carrying its pk and name,
 * and keeps status C. Table 31002 has no coefficients, so it succeeds and is stored with status A.
 * The result as a whole reports failure even though one id went through.
 */
package kd.swc.hcdm.opplugin.coefficient;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

class CoefficientTabUnAuditOpTest {

    @Test
    void refusesTablesWithCoefficientsAndUnauditsTheOthers() {
        store("{\"hcdm_coefficienttab\": [{\"id\": 31001, \"name\": \"城市系数\", \"status\": \"C\"},"
            + "{\"id\": 31002, \"name\": \"职级系数\", \"status\": \"C\"}],"
            + "\"hcdm_coefficient\": [{\"id\": 32001, \"coefficienttab\": 31001}, {\"id\": 32002, \"coefficienttab\": 31001}]}");

        OperationResult result = run("{\"entity\": \"hcdm_coefficienttab\", \"operation\": \"unaudit\", \"ids\": [31001, 31002]}");

        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList(31002L), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        IOperateInfo error = result.getAllErrorOrValidateInfo().get(0);
        // The error is tied to its row through getPkValue, which is how a caller tells refused ids
        // from processed ones.
        assertEquals(31001L, error.getPkValue());
        assertEquals("“薪酬标准系数表-城市系数”已关联系数，无法反审核。", error.getMessage());
        assertEquals("C", stored("hcdm_coefficienttab", 31001).getString("status"));
        assertEquals("A", stored("hcdm_coefficienttab", 31002).getString("status"));
    }
}
