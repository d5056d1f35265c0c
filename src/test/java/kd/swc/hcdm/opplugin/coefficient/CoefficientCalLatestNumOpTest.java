/*
 * Audits coefficient 62 and checks that the audit recomputes table 41001's stored summary.
 * latestcoefnum comes out as 2. hasmodifyingcoef turns true because row 64 is a non-current
 * version of boid 61, in status A with datastatus -3.
 */
package kd.swc.hcdm.opplugin.coefficient;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class CoefficientCalLatestNumOpTest {

    @Test
    void auditRecountsCurrentEnabledCoefficientsAndFlagsChangesInProgress() {
        // counted: 61 and 62; not counted: 63 (disabled) and 64 (a change version being edited)
        store("{\"hcdm_coefficienttab\": [{\"id\": 41001, \"status\": \"C\", \"enable\": \"1\"}],"
            + "\"hcdm_coefficient\": ["
            + "{\"id\": 61, \"boid\": 61, \"coefficienttab\": 41001, \"iscurrentversion\": true, \"status\": \"C\", \"enable\": \"1\"},"
            + "{\"id\": 62, \"boid\": 62, \"coefficienttab\": 41001, \"iscurrentversion\": true, \"status\": \"B\", \"enable\": \"1\"},"
            + "{\"id\": 63, \"boid\": 63, \"coefficienttab\": 41001, \"iscurrentversion\": true, \"status\": \"C\", \"enable\": \"0\"},"
            + "{\"id\": 64, \"boid\": 61, \"coefficienttab\": 41001, \"iscurrentversion\": false, \"status\": \"A\","
            + " \"enable\": \"1\", \"datastatus\": \"-3\"}]}");

        // Only 62 is audited, yet 61 is counted too, so the count is taken over the whole table
        // and not only over the audited ids.
        assertTrue(run("{\"entity\": \"hcdm_coefficient\", \"operation\": \"audit\", \"ids\": [62]}").isSuccess());

        DynamicObject table = stored("hcdm_coefficienttab", 41001);
        assertEquals(2, table.getInt("latestcoefnum"));
        assertTrue(table.getBoolean("hasmodifyingcoef"));
    }
}
