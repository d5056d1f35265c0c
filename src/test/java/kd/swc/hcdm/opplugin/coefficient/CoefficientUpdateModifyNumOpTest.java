/*
 * Deletes coefficients 72 and 73 from table 41001 and checks the table's stored summary
 * afterwards. Row 72 was the table's only non-current version (boid 71, status A, datastatus -3),
 * so removing it clears hasmodifyingcoef. Row 73 was a current, enabled coefficient, so
 * latestcoefnum drops from 2 to 1, leaving only 71.
 */
package kd.swc.hcdm.opplugin.coefficient;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CoefficientUpdateModifyNumOpTest {

    @Test
    void removingTheLastChangeInProgressClearsTheTableFlagAndRecountsTheTable() {
        store("{\"hcdm_coefficienttab\": [{\"id\": 41001, \"status\": \"C\", \"enable\": \"1\", \"hasmodifyingcoef\": true,"
            + " \"latestcoefnum\": 2}],"
            + "\"hcdm_coefficient\": ["
            + "{\"id\": 71, \"boid\": 71, \"coefficienttab\": 41001, \"iscurrentversion\": true, \"status\": \"C\", \"enable\": \"1\"},"
            + "{\"id\": 72, \"boid\": 71, \"coefficienttab\": 41001, \"iscurrentversion\": false, \"status\": \"A\","
            + " \"enable\": \"1\", \"datastatus\": \"-3\"},"
            + "{\"id\": 73, \"boid\": 73, \"coefficienttab\": 41001, \"iscurrentversion\": true, \"status\": \"C\", \"enable\": \"1\"}]}");

        assertTrue(run("{\"entity\": \"hcdm_coefficient\", \"operation\": \"delete\", \"ids\": [72, 73]}").isSuccess());

        // stored returns null for the deleted id, which is how the removal is checked.
        assertNull(stored("hcdm_coefficient", 72));
        assertFalse(stored("hcdm_coefficienttab", 41001).getBoolean("hasmodifyingcoef"));
        assertEquals(1, stored("hcdm_coefficienttab", 41001).getInt("latestcoefnum"));
    }
}
