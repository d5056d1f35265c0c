/*
 * Saves and then submits a candidate (id 11) and a salary structure (id 3), each saved with status
 * A. It checks that every run succeeds and that each stored status is B after its submit.
 */
package kd.swc.hcdm.opplugin.candidate;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CandidateSaveOpTest {

    @Test
    void candidateAndSalaryStructureSaveAndSubmit() {
        // Save sends full rows, but submit sends only ids, so each submit works on the row its
        // save stored.
        assertTrue(run("{\"entity\": \"hcdm_candidate\", \"operation\": \"save\", \"rows\": [{\"id\": 11, \"number\": \"C001\","
            + " \"name\": \"王一\", \"status\": \"A\"}]}").isSuccess());
        assertTrue(run("{\"entity\": \"hcdm_candidate\", \"operation\": \"submit\", \"ids\": [11]}").isSuccess());
        assertEquals("B", stored("hcdm_candidate", 11).getString("status"));

        assertTrue(run("{\"entity\": \"hcdm_salaystructure\", \"operation\": \"save\", \"rows\": [{\"id\": 3, \"name\": \"结构\","
            + " \"status\": \"A\"}]}").isSuccess());
        assertTrue(run("{\"entity\": \"hcdm_salaystructure\", \"operation\": \"submit\", \"ids\": [3]}").isSuccess());
        assertEquals("B", stored("hcdm_salaystructure", 3).getString("status"));
    }
}
