/*
 * Tests the sync, syncrollback and syncnew operations. These take bare rows of employee,
 * organisation, country, item and start date, and fill in the adjustment file version, standard
 * version, scheme version, amount and standard values. Each row is matched on its own, so a row
 * without a file is reported while the other rows are saved. The rollback test removes records
 * that were synced with swcSkipCheckData. The syncnew test writes history rows and finds the
 * assignment either from the adjustment file or from the employee's position relation.
 */
package kd.swc.hcdm.opplugin.decadjrecord;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class DecAdjRecordSyncOpTest {

    /**
     * Unlike DecAdjRecordTestData.record, these rows carry no adjustment file, assignment or
     * amount. The sync has to find those from employee, hcdmorg 8001 and country 9001.
     */
    private static String row(long id, long employee, long item) {
        return "{\"id\": " + id + ", \"employee\": " + employee + ", \"hcdmorg\": 8001, \"country\": 9001,"
            + " \"standarditem\": " + item + ", \"startdate\": \"2024-03-01\", \"currency\": 1, \"salaryadjustrsn\": 1070}";
    }

    /**
     * ids needs at least three values. The first two rows are employee 2001 on items 6001 and
     * 6002; the third is employee 2002 on item 6001, the row expected to find no file.
     */
    private static OperationResult sync(String option, long... ids) {
        return run("{\"entity\": \"hcdm_decadjrecord\", \"operation\": \"sync\", \"option\": " + option + ", \"rows\": ["
            + row(ids[0], 2001, 6001) + "," + row(ids[1], 2001, 6002) + "," + row(ids[2], 2002, 6001) + "]}");
    }

    @Test
    void fillsFileVersionsAndAmountsAndReportsRecordsWithoutFile() {
        DecAdjRecordTestData.store();
        OperationResult result = sync("{}", 15001, 15002, 15003);

        // Only 15003 is reported; its message says no adjustment file matched the given person,
        // management organisation and location.
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals(15003L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("根据所填写的人员、薪酬管理组织、薪酬管理属地未匹配到定调薪档案。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        DynamicObject first = stored("hcdm_decadjrecord", 15001);
        assertEquals(7001L, first.getLong("adjfilev.id"));
        assertEquals(7601L, first.getLong("salarystdv.id"));
        // The rows carry no amounts, so the sync fills them: 10000 on item 6001 and 3000 on item
        // 6002.
        assertEquals(0, new BigDecimal(10000).compareTo(first.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal(3000).compareTo(stored("hcdm_decadjrecord", 15002).getBigDecimal("amount")));
        assertNull(stored("hcdm_decadjrecord", 15003));
        assertEquals(7502L, first.getLong("stdscmv.id"));

        // a record given salary grade 2 after 15001 (10000): grade 2's range, CR and PR, and its actual range
        run("{\"entity\": \"hcdm_decadjrecord\", \"operation\": \"sync\", \"rows\": ["
            + row(15004, 2001, 6001).replace("2024-03-01\"", "2024-06-01\", \"amount\": 16000, \"salarygrade\": 7701") + "]}");
        DynamicObject graded = stored("hcdm_decadjrecord", 15004);
        assertEquals("P2", graded.getString("graderankrange"));
        assertEquals(0, new BigDecimal(15000).compareTo(graded.getBigDecimal("stdmiddlevalue")));
        // CR 1.0667 is 16000/15000 rounded to four places. PR 0.6667 is held to the same four
        // places, and the actual range 6000 matches 16000 less the 10000 that 15001 holds.
        assertEquals(0, new BigDecimal("1.0667").compareTo(graded.getBigDecimal("salarypercent")));
        assertEquals(0, new BigDecimal("0.6667").compareTo(graded.getBigDecimal("salaryseeprate")));
        assertEquals(0, new BigDecimal(6000).compareTo(graded.getBigDecimal("actualrange")));
    }

    @Test
    void rollbackDeletesRecordsSyncedWithoutChecks() {
        DecAdjRecordTestData.store();
        // Even with checks skipped, the row of employee 2002 still yields one error, while the
        // file version is filled on the other rows.
        OperationResult synced = sync("{\"swcSkipCheckData\": \"1\"}", 15011, 15012, 15013);
        assertEquals(1, synced.getAllErrorOrValidateInfo().size());
        assertEquals(7001L, stored("hcdm_decadjrecord", 15012).getLong("adjfilev.id"));

        // syncrollback takes ids rather than rows and removes the records outright, so stored
        // returns null for both.
        OperationResult result = run("{\"entity\": \"hcdm_decadjrecord\", \"operation\": \"syncrollback\", \"ids\": [15011, 15012]}");

        assertTrue(result.isSuccess(), () -> result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertNull(stored("hcdm_decadjrecord", 15011));
        assertNull(stored("hcdm_decadjrecord", 15012));
    }

    @Test
    void syncNewSavesHistoryRecordsWithAndWithoutFile() {
        DecAdjRecordTestData.store();
        // Row 15021 names adjustment file 7001; row 15022 names no file and gives empposorgrel
        // 4002 instead.
        OperationResult result = run("{\"entity\": \"hcdm_decadjrecord_his\", \"operation\": \"syncnew\", \"rows\": ["
            + "{\"id\": 15021, \"employee\": 2001, \"adjfile\": 7001, \"standarditem\": 6001, \"startdate\": \"2024-02-01\", \"enddate\": \"2024-02-29\", \"amount\": 9000},"
            + "{\"id\": 15022, \"employee\": 2002, \"empposorgrel\": 4002, \"standarditem\": 6002, \"startdate\": \"2024-02-01\", \"enddate\": \"2024-02-29\", \"amount\": 2500}]}");

        assertTrue(result.isSuccess(), () -> result.getAllErrorOrValidateInfo().get(0).getMessage());
        // Assignment 3001 is reached through file 7001, and assignment 3002 through position
        // relation 4002.
        assertEquals(3001L, stored("hcdm_decadjrecord_his", 15021).getLong("assignment.id"));
        assertEquals(3002L, stored("hcdm_decadjrecord_his", 15022).getLong("assignment.id"));
        // The row saved without a file gets data source "3".
        assertEquals("3", stored("hcdm_decadjrecord_his", 15022).getString("datasource"));
    }
}
