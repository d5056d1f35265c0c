/*
 * Runs donothing_unable with the disable date passed in var_bsled. A date before the file's bsed
 * is refused. A valid date 2024-07-01 splits file 11. The current version, still id 11, becomes D
 * from 2024-07-01, and one history version with boid 11 keeps C from 2024-01-01 to 2024-06-30.
 * Record 51 gets enddate 2024-06-30. File 12 ends on 2024-12-31, and disabling it at 2025-03-01
 * only sets it to D in place, with no history version.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.opplugin.OperationTestSupport;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

class SalaryAdjFileUnableOpTest {

    @Test
    void disableRefusesADateBeforeBsedAndSplitsTheVersionsAtAValidOne() throws Exception {
        AdjFileTestData.storeBase();
        store("{\"hcdm_adjfileinfo\": [" + AdjFileTestData.storedFile(11, "TXDA0001", "C", "C", AdjFileTestData.FILE_1001)
            + ", " + AdjFileTestData.storedFile(12, "TXDA0002", "C", "C", "\"bsled\": \"2024-12-31\", " + AdjFileTestData.FILE_1002)
            + "], \"hcdm_decadjrecord\": [{\"id\": 51, \"adjfile\": 11, \"assignment\": 2001,"
            + " \"startdate\": \"2024-01-01\"}]}");
        // Template filled by String.format with the disable date; the ids are swapped later for
        // file 12.
        String step = "{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"donothing_unable\", \"ids\": [11],"
            + " \"option\": {\"var_bsled\": \"%s\"}}";

        // 2023-12-31 is one day before file 11's bsed of 2024-01-01, so it is refused.
        OperationResult early = run(String.format(step, "2023-12-31"));
        assertFalse(early.isSuccess());
        assertEquals("档案编号(TXDA0001)：失效日期早于生效日期，无法进行失效操作。",
            early.getAllErrorOrValidateInfo().get(0).getMessage());

        OperationResult result = run(String.format(step, "2024-07-01"));
        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
        DynamicObject current = stored("hcdm_adjfileinfo", 11);
        assertEquals("D", current.getString("filestatus"));
        // The current version keeps id 11 and takes the disable date as its new bsed.
        assertEquals("2024-07-01", SWCDateTimeUtils.formatDate(current.getDate("bsed")));
        DynamicObject[] history = new SWCDataServiceHelper("hcdm_adjfileinfo").query("id",
            new QFilter[] {new QFilter("boid", "=", 11L), new QFilter("iscurrentversion", "=", "0")});
        assertEquals(1, history.length);
        assertEquals(Arrays.asList("C", "2024-01-01", "2024-06-30"), Arrays.asList(history[0].getString("filestatus"),
            SWCDateTimeUtils.formatDate(history[0].getDate("bsed")), SWCDateTimeUtils.formatDate(history[0].getDate("bsled"))));
        // The decision record ends the day before the disable date: 2024-07-01 minus one day gives
        // 2024-06-30.
        assertEquals("2024-06-30", SWCDateTimeUtils.formatDate(OperationTestSupport.stored("hcdm_decadjrecord", 51)
            .getDate("enddate")));

        // a date after the file's own end does not split it: no version covers days it never covered
        assertTrue(run(String.format(step, "2025-03-01").replace("[11]", "[12]")).isSuccess());
        DynamicObject ended = stored("hcdm_adjfileinfo", 12);
        assertEquals(Arrays.asList("D", "2024-01-01", "2024-12-31"), Arrays.asList(ended.getString("filestatus"),
            SWCDateTimeUtils.formatDate(ended.getDate("bsed")), SWCDateTimeUtils.formatDate(ended.getDate("bsled"))));
        // Zero non-current rows for boid 12 confirms no split happened.
        assertEquals(0, new SWCDataServiceHelper("hcdm_adjfileinfo").query("id",
            new QFilter[] {new QFilter("boid", "=", 12L), new QFilter("iscurrentversion", "=", "0")}).length);
    }
}
