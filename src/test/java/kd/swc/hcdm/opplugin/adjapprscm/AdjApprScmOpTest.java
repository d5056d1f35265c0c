/*
 * Saves two approval schemes that reference coefficient tables in different statuses, then
 * confirms change on both and expects only the scheme whose table has "C" to pass.
 */
package kd.swc.hcdm.opplugin.adjapprscm;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

class AdjApprScmOpTest {

    @Test
    void savesSchemeAndConfirmsChangeOnlyWithAnAuditedCoefficientTable() {
        // Table 53002 has status "C" and 53003 status "A"; these statuses decide the
        // confirm-change result.
        store("{\"bd_country\": [{\"id\": 53001, \"name\": \"中国\"}],"
            + "\"hcdm_coefficienttab\": [{\"id\": 53002, \"name\": \"城市系数\", \"status\": \"C\"},"
            + "{\"id\": 53003, \"name\": \"职级系数\", \"status\": \"A\"}]}");

        OperationResult saved = run("{\"entity\": \"hcdm_adjapprscm\", \"operation\": \"save\", \"rows\": ["
            + "{\"id\": 53101, \"name\": \"年度调薪\", \"status\": \"A\", \"areatype\": \"2\", \"country\": 53001,"
            + " \"ninegrid\": true, \"isadjdecision\": false, \"coefficienttab\": 53002},"
            + "{\"id\": 53102, \"name\": \"专项调薪\", \"status\": \"A\", \"areatype\": \"2\", \"country\": 53001,"
            + " \"coefficienttab\": 53003}]}");
        // Saving succeeds for both rows, even though 53102 references the table in status "A".
        assertTrue(saved.isSuccess());
        assertEquals(53001L, stored("hcdm_adjapprscm", 53101).getLong("country.id"));

        OperationResult result = run("{\"entity\": \"hcdm_adjapprscm\", \"operation\": \"confirmchange\", \"ids\": [53101, 53102]}");

        assertFalse(result.isSuccess());
        // 53101 passes because its table 53002 has status "C".
        assertEquals(Collections.singletonList(53101L), result.getSuccessPkIds());
        IOperateInfo error = result.getAllErrorOrValidateInfo().get(0);
        // The error is tied to 53102's primary key and names table 53003 by its name.
        assertEquals(53102L, error.getPkValue());
        assertEquals("薪酬标准系数表“职级系数”未审核，无法确认变更。", error.getMessage());
    }
}
