package kd.swc.hcdm.opplugin.canddecapprbill;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.canddecapprbill.CandidateTestData.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class CandidateInTransitValidatorTest {

    @Test
    void refusesASecondBillForTheSameCandidateButNotAnAbandonedOne() {
        CandidateTestData.storeBase();
        store("{\"hcdm_canddecapprbill\": [" + bill(101, 1, "B", "") + ", " + bill(102, 2, "F", "") + "]}");

        OperationResult result = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"save\", \"rows\": ["
            + bill(103, 1, "A", "") + ", " + bill(104, 2, "A", "") + "]}");

        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals(103L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("候选人王一已存在候选人定薪申请单，无法新建。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertTrue(result.getSuccessPkIds().contains(104L));
    }
}
