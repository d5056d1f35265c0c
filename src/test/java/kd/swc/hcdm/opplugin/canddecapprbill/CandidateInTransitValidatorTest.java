/*
 * Saves two new bills in one batch and checks that the in-transit checks refuse both. Bill 103 is
 * for candidate 1, who already has bill 101 at status B. Bill 104 is for candidate 2, whose
 * employee E002 (id 1002) is a line of apply bill AB201 at status B. No id is saved, and exactly
 * two messages come back, with the candidate message first.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.canddecapprbill.CandidateTestData.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class CandidateInTransitValidatorTest {

    @Test
    void refusesASecondBillForTheSameCandidateAndAnEmployeeInAnOpenApplyBill() {
        CandidateTestData.storeBase();
        store("{\"hcdm_canddecapprbill\": [" + bill(101, 1, "B", "") + ", " + bill(102, 2, "F", "") + "],"
            + "\"hsbs_employee\": [{\"id\": 1002, \"name\": \"赵二\", \"empnumber\": \"E002\"}],"
            + "\"hcdm_applybill\": [{\"id\": 201, \"billno\": \"AB201\", \"billstatus\": \"B\","
            + " \"applybillent\": [{\"employee\": 1002}]}]}");

        // Both rows are new with status A. The messages are read by position, so the row order and
        // the order of the checks both decide which message is at index 0.
        OperationResult result = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"save\", \"rows\": ["
            + bill(103, 1, "A", "") + ", " + bill(104, 2, "A", "") + "]}");

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        assertEquals("候选人王一已存在候选人定薪申请单，无法新建。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("赵二（E002）：在单据编号（AB201）员工定调薪申请单中已有正在进行中的定调薪。",
            result.getAllErrorOrValidateInfo().get(1).getMessage());
    }
}
