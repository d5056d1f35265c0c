/*
 * Stores currency, frequency, item and three salary standards once for the class. Each standard
 * has one item and two grades, and only grade 2's amounts differ. Submit of 51101 (3000<5000<6000)
 * succeeds, while 51102 (min 6000 above mid 5000) is refused by its pk and stays in A. Saving
 * 51103, which has no currency, reports only the currency message, so its broken range
 * 9000/5000/1000 is never checked.
 */
package kd.swc.hcdm.opplugin.salarystandard;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

class SalaryStandardCommonOpTest {

    @BeforeAll
    static void storeBaseData() {
        store("{\"bd_currency\": [{\"id\": 51001, \"name\": \"人民币\"}], \"hsbs_calfrequency\": [{\"id\": 51002, \"name\": \"月\"}],"
            + "\"hsbs_standarditem\": [{\"id\": 51003, \"name\": \"基本工资\"}],"
            + "\"hcdm_salarystandard\": [" + standard(51101, "A", 51001, "3000", "5000", "6000") + ","
            + standard(51102, "A", 51001, "6000", "5000", "9000") + ","
            + standard(51103, "A", 0, "9000", "5000", "1000") + "]}");
    }

    /** A standard of one item and two grades: grade 1 from 1000 to 2000, grade 2 from min2 over mid2 to max2. */
    private static String standard(long id, String status, long currency, String min2, String mid2, String max2) {
        // Currency 0 leaves the currency field out entirely, which is how 51103 lacks one.
        return "{\"id\": " + id + ", \"name\": \"标准" + id + "\", \"status\": \"" + status + "\","
            + (currency == 0 ? "" : "\"currency\": " + currency + ",") + "\"frequency\": 51002,"
            + "\"salarystditem\": [{\"itemindex\": 1, \"salaryitem\": 51003}],"
            + "\"gradeentry\": [{\"grade\": \"1级\", \"gradeentryindex\": 1}, {\"grade\": \"2级\", \"gradeentryindex\": 2}],"
            + "\"salarystddata_a\": [" + amount(1, "1", "1000") + "," + amount(1, "3", "2000") + ","
            + amount(2, "1", min2) + "," + amount(2, "2", mid2) + "," + amount(2, "3", max2) + "]}";
    }

    /**
     * Builds one cell of salarystddata_a keyed by item 51003 and grade index, holding its value
     * type and amount.
     */
    private static String amount(int grade, String valueType, String value) {
        return "{\"salarystditemid_a\": 51003, \"gradeentryindex\": " + grade + ", \"standardpropvalue\": \"" + valueType
            + "\", \"stddata\": " + value + "}";
    }

    @Test
    void submitsStandardsWithOrderedRangesAndRefusesOthers() {
        OperationResult result = run("{\"entity\": \"hcdm_salarystandard\", \"operation\": \"submit\", \"ids\": [51101, 51102]}");

        assertFalse(result.isSuccess());
        // Only 51101 is listed as succeeded, so the submit accepts valid rows even while it
        // refuses others.
        assertEquals(Collections.singletonList(51101L), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        IOperateInfo error = result.getAllErrorOrValidateInfo().get(0);
        // The error carries 51102 as its pk value, which ties the message to the refused standard.
        assertEquals(51102L, error.getPkValue());
        assertEquals("薪酬项目“基本工资”薪等“2级”的最小值、中间值、最大值须从小到大，请调整。", error.getMessage());
        assertEquals("B", stored("hcdm_salarystandard", 51101).getString("status"));
        assertEquals("A", stored("hcdm_salarystandard", 51102).getString("status"));
    }

    @Test
    void missingRequiredValueStopsTheRangeRules() {
        OperationResult result = run("{\"entity\": \"hcdm_salarystandard\", \"operation\": \"save\", \"ids\": [51103]}");

        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        // One message only: the missing currency stops the checks before the range rules run.
        assertEquals("请填写“币别”。", result.getAllErrorOrValidateInfo().get(0).getMessage());
    }
}
