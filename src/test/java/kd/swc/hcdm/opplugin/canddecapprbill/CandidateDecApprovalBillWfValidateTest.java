/*
 * Runs donothing_wfvalidate twice on bills of the two base candidates. Bill 101 must succeed, and
 * afterwards its adjfile must point at file 71, whose empnumber E001 is the one bill 101 carries.
 * Bill 102 carries salaryadjrsn 0 and is run with the isFromWfPage option set, and that run must
 * fail.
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

class CandidateDecApprovalBillWfValidateTest {

    @Test
    void workflowValidationStoresTheMatchedFileAndAsksForTheReasonFromAWorkflowPage() {
        CandidateTestData.storeBase();
        // File 71 shares org 1, country 2 and scheme 4 with the bills; no file is stored for E002.
        // The extra text for bill 102 follows the default salaryadjrsn 8 in the same object.
        store("{\"hcdm_adjfileinfo\": [{\"id\": 71, \"number\": \"F71\", \"empnumber\": \"E001\", \"org\": 1, \"country\": 2,"
            + " \"stdscm\": 4, \"filestatus\": \"C\", \"bsed\": \"2024-03-01\"}],"
            + "\"hcdm_canddecapprbill\": [" + bill(101, 1, "B", "") + ", " + bill(102, 2, "B", "\"salaryadjrsn\": 0,") + "]}");

        OperationResult result = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"donothing_wfvalidate\","
            + " \"ids\": [101]}");
        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals(71L, stored("hcdm_canddecapprbill", 101).getLong("adjfile.id"));

        // Bill 102 differs from 101 only in its zero salary adjustment reason and in running from
        // a workflow page.
        OperationResult fromWfPage = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"donothing_wfvalidate\","
            + " \"ids\": [102], \"option\": {\"isFromWfPage\": \"true\"}}");
        assertFalse(fromWfPage.isSuccess());
    }
}
