/*
 * Checks that submitting a candidate salary bill depends on a stored workflow process definition
 * for the bill's entity. Without one, the submit fails with a single error and the bill's stored
 * status stays A. Once a wf_procdef row naming hcdm_canddecapprbill is stored, the same request
 * succeeds and the stored status becomes B.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static kd.swc.hcdm.opplugin.canddecapprbill.CandidateTestData.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class CandidateDecApprovalBillWFOpTest {

    @Test
    void submitIsRefusedWithoutAWorkflowProcessAndSubmitsWithOne() {
        CandidateTestData.storeBase();
        store("{\"hcdm_canddecapprbill\": [" + bill(101, 1, "A", "") + "]}");
        String submit = "{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"submit\", \"ids\": [101]}";

        OperationResult refused = run(submit);
        assertFalse(refused.isSuccess());
        assertEquals("工作流未配置，无法提交。", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("A", stored("hcdm_canddecapprbill", 101).getString("billstatus"));

        // The process definition is the only thing stored between the two runs, so the second
        // run's success can only come from it.
        store("{\"wf_procdef\": [{\"id\": 61, \"entitynumber\": \"hcdm_canddecapprbill\"}]}");
        OperationResult submitted = run(submit);
        assertTrue(submitted.isSuccess(), () -> String.valueOf(submitted.getAllErrorOrValidateInfo()));
        assertEquals("B", stored("hcdm_canddecapprbill", 101).getString("billstatus"));
    }
}
