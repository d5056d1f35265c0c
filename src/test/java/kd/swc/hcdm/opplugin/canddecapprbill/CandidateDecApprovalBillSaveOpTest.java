/*
 * Checks saving candidate bills. An effective date before the entry date is refused and nothing is
 * stored. A valid save of bills 101 and 102 stores bill 102 with its entry. It links activity rows
 * 51 and 52 to the two bills and leaves activity 42 in status "10".
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static kd.swc.hcdm.opplugin.canddecapprbill.CandidateTestData.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class CandidateDecApprovalBillSaveOpTest {

    @Test
    void savesBillsWithEntriesAndLinksActivitiesRefusesEffectDateBeforeEntryDate() {
        CandidateTestData.storeBase();

        // An effective date of 2024-02-01 is earlier than the entry date, so the save must fail
        // and bill 100 must not be stored.
        OperationResult early = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"save\", \"rows\": ["
            + bill(100, 1, "A", "\"deceffectdate\": \"2024-02-01\",") + "]}");
        assertFalse(early.isSuccess());
        assertEquals("默认定薪生效日期需晚于入职日期。", early.getAllErrorOrValidateInfo().get(0).getMessage());
        assertNull(stored("hcdm_canddecapprbill", 100));

        // Both bills are saved in one request; link 51 is checked by id and link 52 by bill
        // number, CB102.
        OperationResult result = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"save\", \"rows\": ["
            + bill(101, 1, "A", "") + ", " + bill(102, 2, "A", "") + "]}");
        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals(1, stored("hcdm_canddecapprbill", 102).getDynamicObjectCollection("entryentity").size());
        assertEquals(101L, stored("hcdm_candsetsalact", 51).getLong("candsetsalapplid"));
        assertEquals("CB102", stored("hcdm_candsetsalact", 52).getString("candsetsalapplnum"));
        assertEquals("10", stored("hcdm_activitybase", 42).getString("activitystatus"));
    }
}
