/*
 * Exercises the save of hcdm_decadjrecord against one employee's timeline of records per standard
 * item. Rows come from record(); where the page would supply standard values, calculated() adds
 * them, and saveWith wraps the rows with an option such as the invoker or the import source. The
 * tests check that a new record stays open until 2999-12-31 and that a later record closes the
 * earlier one the day before it starts. They also check that a same-day record marks the earlier
 * one deleted, that a too-large amount or a stale CR/PR is refused, and that an import fails all
 * rows of a person together.
 */
package kd.swc.hcdm.opplugin.decadjrecord;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static kd.swc.hcdm.opplugin.decadjrecord.DecAdjRecordTestData.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

class DecAdjRecordSaveOpTest {

    /**
     * Passes an empty option object, so the save gets neither an invoker nor an operation source.
     */
    private static String save(String... rows) {
        return saveWith("{}", rows);
    }

    /**
     * The option is spliced in as raw JSON, so callers pass an object literal such as {"invoker":
     * "page"}. The rows are joined with commas into the rows array.
     */
    private static String saveWith(String option, String... rows) {
        return "{\"entity\": \"hcdm_decadjrecord\", \"operation\": \"save\", \"option\": " + option
            + ", \"rows\": [" + String.join(",", rows) + "]}";
    }

    /** The record with the standard values the page calculated: interval, CR and PR. */
    private static String calculated(String record, String min, String mid, String max, String percent, String seeprate) {
        // Cuts the record's closing brace, appends the standard fields and closes it again, so the
        // record string must end with "}". For amount 10000 on range 8000 to 12000, CR 1 is
        // 10000/10000 and PR 0.5 is (10000 − 8000)/(12000 − 8000). For amount 3000 on range 2000
        // to 4000, the same CR 1 and PR 0.5 hold.
        return record.substring(0, record.length() - 1) + ", \"salarystdv\": 7601, \"graderankrange\": \"P1\", \"intervalmin\": "
            + min + ", \"stdmiddlevalue\": " + mid + ", \"intervalmax\": " + max + ", \"salarypercent\": " + percent
            + ", \"salaryseeprate\": " + seeprate + "}";
    }

    @Test
    void savesCalculatedRecordsOnTheTimelineAndRefusesTooLargeOrUncalculatedAmounts() {
        DecAdjRecordTestData.store();
        // Both rows belong to employee 2001 but use items 6001 and 6002, so each item starts its
        // own timeline.
        OperationResult result = run(saveWith("{\"invoker\": \"page\"}",
            calculated(record(10001, 6001, "2024-03-01", "10000"), "8000", "10000", "12000", "1", "0.5"),
            calculated(record(10002, 6002, "2024-03-01", "3000"), "2000", "3000", "4000", "1", "0.5")));
        assertTrue(result.isSuccess(), () -> result.getAllErrorOrValidateInfo().toString());
        assertEquals(Arrays.asList(10001L, 10002L), result.getSuccessPkIds());
        // With no later record on item 6001, the end date stays open at 2999-12-31.
        assertEquals("2999-12-31", SWCDateTimeUtils.formatDate(stored("hcdm_decadjrecord", 10001).getDate("enddate")));
        // compareTo is used because BigDecimal.equals would also compare scale, so 3000.00 would
        // not equal 3000.
        assertEquals(0, stored("hcdm_decadjrecord", 10002).getBigDecimal("amount").compareTo(new java.math.BigDecimal(3000)));
        // A save through this entity is expected to give data source "1", where the pay entity
        // gives "4".
        assertEquals("1", stored("hcdm_decadjrecord", 10002).getString("datasource"));

        // An amount of 10000000000000 triggers the maximum-value message, and nothing is stored.
        OperationResult tooLarge = run(save(record(10003, 6001, "2024-04-01", "10000000000000")));
        assertFalse(tooLarge.isSuccess());
        assertTrue(tooLarge.getAllErrorOrValidateInfo().get(0).getMessage().contains("超出最大值"));
        assertNull(stored("hcdm_decadjrecord", 10003));

        // a changed amount keeps the CR and PR of the former one: not calculated, refused
        OperationResult stale = run(save(calculated(record(10004, 6001, "2024-07-01", "11000"), "8000", "10000", "12000", "1", "0.5")));
        assertFalse(stale.isSuccess());
        assertTrue(stale.getAllErrorOrValidateInfo().get(0).getMessage().contains("薪酬比率（CR）、薪酬渗透率（PR）未计算"),
            () -> stale.getAllErrorOrValidateInfo().toString());
        assertNull(stored("hcdm_decadjrecord", 10004));
        // The retry supplies CR 1.1 = 11000/10000 and PR 0.75 = (11000 − 8000)/(12000 − 8000),
        // which the save accepts.
        OperationResult later = run(save(calculated(record(10004, 6001, "2024-07-01", "11000"), "8000", "10000", "12000", "1.1", "0.75")));
        assertTrue(later.isSuccess(), () -> later.getAllErrorOrValidateInfo().toString());
        // 10004 starts 2024-07-01 on item 6001, so 10001 on the same item now ends 2024-06-30.
        // 10002 on item 6002 stays open.
        assertEquals("2024-06-30", SWCDateTimeUtils.formatDate(stored("hcdm_decadjrecord", 10001).getDate("enddate")));
        assertEquals("2999-12-31", SWCDateTimeUtils.formatDate(stored("hcdm_decadjrecord", 10004).getDate("enddate")));
        assertEquals("2999-12-31", SWCDateTimeUtils.formatDate(stored("hcdm_decadjrecord", 10002).getDate("enddate")));
    }

    @Test
    void replacesARecordOfTheSameDayAndFailsAllImportedRowsOfAPersonTogether() {
        DecAdjRecordTestData.store();
        // The result of this first save is not checked; the next assertions rely on it having
        // stored 10011.
        run(save(record(10011, 6002, "2024-03-01", "3000")));
        OperationResult replaced = run(save(record(10012, 6002, "2024-03-01", "3100")));
        assertTrue(replaced.isSuccess(), () -> replaced.getAllErrorOrValidateInfo().toString());
        // The new record has the same employee, item and start date, so the earlier record is
        // flagged isdeleted instead of being removed.
        assertTrue(stored("hcdm_decadjrecord", 10011).getBoolean("isdeleted"));

        // Under the import source, both rows belong to employee 2001. Row 10014 is too large, and
        // that also stops the valid row 10013, which is not stored.
        OperationResult imported = run(saveWith("{\"operationSource\": \"operationSourceImport\"}",
            record(10013, 6001, "2024-05-01", "10000"), record(10014, 6002, "2024-05-01", "10000000000000")));
        assertEquals(2, imported.getAllErrorOrValidateInfo().size());
        // The second message belongs to the valid row: it passed its checks but was not saved
        // because a linked row had errors.
        assertEquals("校验成功，保存失败，与之关联的数据行存在错误数据。", imported.getAllErrorOrValidateInfo().get(1).getMessage());
        assertNull(stored("hcdm_decadjrecord", 10013));
    }
}
