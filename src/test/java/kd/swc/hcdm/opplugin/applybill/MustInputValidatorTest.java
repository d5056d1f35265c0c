package kd.swc.hcdm.opplugin.applybill;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class MustInputValidatorTest {

    @Test
    void approvalPassRefusesABillMissingItsReasonAndAnEntryAmount() {
        // Reference data holds only what the bill points to; the bill itself is stored already
        // submitted (status B).
        store("{\"hsbs_employee\": [{\"id\": 2001, \"empnumber\": \"E2001\", \"name\": \"P1\"}],"
            + "\"hsbs_standarditem\": [{\"id\": 4001, \"name\": \"Base\"}],"
            + "\"bd_currency\": [{\"id\": 5001, \"name\": \"CNY\"}],"
            + "\"hsbs_calfrequency\": [{\"id\": 5301, \"name\": \"M\"}],"
            + "\"hcdm_adjapprscm\": [{\"id\": 6001, \"boid\": 6001, \"sourcevid\": 6001, \"apprtype\": \"1\"}],"
            + "\"hcdm_adjfileinfo\": [{\"id\": 7001, \"boid\": 7001, \"number\": \"F1\", \"employee\": 2001,"
            + " \"bsed\": \"2020-01-01\", \"bsled\": \"2999-12-31\", \"status\": \"A\"}],"
            + "\"hcdm_applybill\": [{\"id\": 100, \"billno\": \"AB100\", \"billname\": \"B100\", \"billstatus\": \"B\","
            + " \"salaryadjscm\": 6001, \"applybillent\": [{\"id\": 1000, \"adjfile\": 7001, \"adjfilev\": 7001,"
            + " \"employee\": 2001, \"standarditem\": 4001, \"frequency\": 5301, \"currency\": 5001,"
            + " \"startdate\": \"2024-01-01\", \"isinpermscope\": true, \"entsalaryadjscm\": 6001}]}]}");

        OperationResult result = run("{\"entity\": \"hcdm_applybill\", \"operation\": \"wfauditpass\", \"ids\": [100]}");

        assertFalse(result.isSuccess());
        // The entry line is counted from 1.
        assertEquals(Arrays.asList("请填写：调薪原因。", "请填写“定调薪明细信息”第1行：金额。"),
            result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage()).collect(Collectors.toList()));
        // The failed approval leaves the stored status unchanged.
        assertEquals("B", stored("hcdm_applybill", 100).getString("billstatus"));
    }
}
