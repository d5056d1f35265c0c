/*
 * Checks the refresh operation on candidate bills against onboarding record 21, which has two
 * salary items: item 5 at 9000 and item 9 at 500. Bill 101 is refreshed from it and gets the
 * onboarding name and both items. Bill 102, in status C, is refused. Bill 103 is reported as
 * unchanged. Because one bill fails, the whole result reports failure.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static kd.swc.hcdm.opplugin.canddecapprbill.CandidateTestData.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class CandidateDecApprovalBillRefreshOpTest {

    @Test
    void refreshUpdatesPersonAndItemsFromOnboardingAndRefusesOthers() {
        CandidateTestData.storeBase();
        // The onboarding record names candidate 11 and carries the person's name, number, entry
        // date and two salary items that a refresh copies onto the bill.
        store("{\"obd_onbrdinfo\": [{\"id\": 21, \"billno\": \"OB21\", \"candidate\": 11, \"name\": \"王一新\","
            + " \"empnumber\": \"E001\", \"ba_e_entrydate\": \"2024-03-01\", \"org\": 1, \"country\": 2, \"salaryentry\": ["
            + "{\"standarditem\": 5, \"frequency\": 6, \"currency\": 7, \"amount\": 9000},"
            + " {\"standarditem\": 9, \"frequency\": 6, \"currency\": 7, \"amount\": 500}]}],"
            + "\"hcdm_canddecapprbill\": [" + bill(101, 1, "A", "") + ", " + bill(102, 2, "C", "") + ", "
            + bill(103, 2, "A", "") + "]}");

        OperationResult result = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"refresh\","
            + " \"ids\": [101, 102, 103]}");

        assertFalse(result.isSuccess());
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        // Errors come back in bill order: the status refusal for CB102 first, then the no-change
        // message.
        assertEquals("CB102：只有暂存或待重新提交的申请单才能刷新。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("人员和定调薪项目信息没有变化，无需刷新。", result.getAllErrorOrValidateInfo().get(1).getMessage());
        DynamicObject refreshed = stored("hcdm_canddecapprbill", 101);
        assertEquals("王一新", refreshed.getString("empname"));
        assertEquals(2, refreshed.getDynamicObjectCollection("entryentity").size());
        // compareTo is used because BigDecimal.equals also compares scale, so 9000 and 9000.00
        // would not be equal.
        assertEquals(0, new BigDecimal("9000").compareTo(
            refreshed.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amount")));
    }
}
