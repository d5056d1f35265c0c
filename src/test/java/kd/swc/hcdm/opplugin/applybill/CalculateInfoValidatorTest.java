/*
 * Checks that save on an application bill reports entries whose over-standard figures are stale or
 * too high, in entry order, even when 1000 other entries lie between them. Entry 1 has
 * salarypercent 1 and overstandardtype "0", although its amount 1200 against middle value 1000
 * gives 1.2. Entry 2 carries 1.2 and overstandardtype "2" with excesscontrol "2", and its amount
 * 1200 is above intervalmax 1100. The test expects exactly two messages, one per file.
 */
package kd.swc.hcdm.opplugin.applybill;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class CalculateInfoValidatorTest {

    /**
     * Builds entry n with id 1000 + n, file 7000 + n and employee 2000 + n. Every entry gets
     * amount 1200, standard 8001 with range 800 / 1000 / 1100, and then the caller's calculated
     * fields.
     */
    private static String entry(int n, String calculated) {
        return "{\"id\": " + (1000 + n) + ", \"adjfile\": " + (7000 + n) + ", \"adjfilev\": " + (7000 + n) + ", \"employee\": "
            + (2000 + n) + ", \"standarditem\": 4001, \"frequency\": 5301, \"currency\": 5001, \"stdcurrency\": 5001,"
            + " \"startdate\": \"2024-01-01\", \"isinpermscope\": true, \"entsalaryadjscm\": 6001, \"amount\": 1200,"
            + " \"salarystdv\": 8001, \"graderankrange\": \"1-3\", \"intervalmin\": 800, \"stdmiddlevalue\": 1000,"
            + " \"intervalmax\": 1100, " + calculated + "}";
    }

    @Test
    void applyBillSaveRefusesAnUncalculatedLineAndOneOverAStrongStandard() {
        // 1000 lines without a standard come between the two, so the lines are checked in two batches
        StringBuilder lines = new StringBuilder();
        StringBuilder files = new StringBuilder();
        // i runs from 3 to 1002, so there are 1000 filler entries, each with its own file 7003 to
        // 7002 + 1000 and all owned by employee 2001.
        for (int i = 3; i < 1003; i++) {
            // Removing salarystdv leaves these entries without a standard, so they must raise no
            // message.
            lines.append(entry(i, "\"excesscontrol\": \"1\"").replace(" \"salarystdv\": 8001,", "")).append(", ");
            files.append(", {\"id\": ").append(7000 + i).append(", \"boid\": ").append(7000 + i).append(", \"number\": \"F")
                .append(i).append("\", \"employee\": 2001, \"bsed\": \"2020-01-01\", \"bsled\": \"2999-12-31\", \"status\": \"A\"}");
        }
        store("{\"hsbs_employee\": [{\"id\": 2001, \"empnumber\": \"E1\", \"name\": \"P1\"}, {\"id\": 2002, \"empnumber\": \"E2\", \"name\": \"P2\"}],"
            + "\"hsbs_salaryadjustrsn\": [{\"id\": 3001, \"name\": \"R\", \"attributiontype\": \"1\"}],"
            + "\"hsbs_standarditem\": [{\"id\": 4001, \"name\": \"Base\"}], \"bd_currency\": [{\"id\": 5001, \"name\": \"CNY\"}],"
            + "\"hsbs_calfrequency\": [{\"id\": 5301, \"name\": \"M\"}], \"hcdm_salarystandard\": [{\"id\": 8001, \"name\": \"S\"}],"
            + "\"hcdm_adjapprscm\": [{\"id\": 6001, \"boid\": 6001, \"sourcevid\": 6001, \"apprtype\": \"1\"}],"
            + "\"hcdm_adjfileinfo\": [{\"id\": 7001, \"boid\": 7001, \"number\": \"F1\", \"employee\": 2001, \"bsed\": \"2020-01-01\","
            + " \"bsled\": \"2999-12-31\", \"status\": \"A\"}, {\"id\": 7002, \"boid\": 7002, \"number\": \"F2\", \"employee\": 2002,"
            + " \"bsed\": \"2020-01-01\", \"bsled\": \"2999-12-31\", \"status\": \"A\"}" + files + "],"
            + "\"hcdm_applybill\": [{\"id\": 100, \"billno\": \"AB100\", \"billname\": \"B100\", \"billstatus\": \"A\","
            + " \"salaryadjrsn\": 3001, \"salaryadjscm\": 6001, \"applybillent\": ["
            + entry(1, "\"salarypercent\": 1, \"salaryseeprate\": 1.3333, \"overstandardtype\": \"0\", \"excesscontrol\": \"1\"") + ", " + lines
            + entry(2, "\"salarypercent\": 1.2, \"salaryseeprate\": 1.3333, \"overstandardtype\": \"2\", \"excesscontrol\": \"2\"")
            + "]}]}");

        OperationResult result = run("{\"entity\": \"hcdm_applybill\", \"operation\": \"save\", \"ids\": [100]}");

        assertFalse(result.isSuccess());
        // The list is compared exactly, so any extra message from a filler entry, or a different
        // order, fails the test.
        assertEquals(Arrays.asList("档案编号（F1）：P1（E1）的【Base】超标准、薪酬比率（CR）未计算，请先点击计算按钮再保存。",
            "档案编号（F2）：P2（E2）的【Base】金额超标准高于上限，请调整。"),
            result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage()).collect(Collectors.toList()));
    }
}
