/*
 * Saves history decision records through hcdm_decadjrecord_his with different options, and checks
 * what the save fills in and what it refuses. saveHis wraps one row and an option object into a
 * save request. Rows come from DecAdjRecordTestData.record, with extra fields added by replacing
 * its closing brace.
 */
package kd.swc.hcdm.opplugin.decadjrecord;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static kd.swc.hcdm.opplugin.decadjrecord.DecAdjRecordTestData.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

class DecAdjRecordHisSaveOpTest {

    /**
     * option is JSON text placed as is, so callers pass {} when they want no options.
     */
    private static OperationResult saveHis(String row, String option) {
        return run("{\"entity\": \"hcdm_decadjrecord_his\", \"operation\": \"save\", \"rows\": [" + row + "],"
            + " \"option\": " + option + "}");
    }

    @Test
    void savesWithFileAndRefusesAForeignRelationWithoutFile() {
        DecAdjRecordTestData.store();
        // With isFillPersonData true, the save sets datasource 2, matchtype 2, relation 4001 and
        // an end date of 2999-12-31.
        OperationResult saved = saveHis(record(13001, 6001, "2024-02-01", "9000"), "{\"isFillPersonData\": \"true\"}");
        assertTrue(saved.isSuccess(), () -> saved.getAllErrorOrValidateInfo().toString());
        DynamicObject his = stored("hcdm_decadjrecord_his", 13001);
        assertEquals("2", his.getString("datasource"));
        assertEquals("2", his.getString("matchtype"));
        assertEquals(4001L, his.getLong("empposorgrel.id"));
        assertEquals("2999-12-31", SWCDateTimeUtils.formatDate(his.getDate("enddate")));

        // This row names employee 2001 with relation 4002. With isUseFile false, the save is
        // refused because the two belong to different employees, and nothing is stored.
        String noFile = "{\"id\": 13002, \"employee\": 2001, \"assignment\": 3001, \"empposorgrel\": 4002,"
            + " \"standarditem\": 6001, \"startdate\": \"2023-01-01\", \"amount\": 9000}";
        OperationResult refused = saveHis(noFile, "{\"isUseFile\": \"false\"}");
        assertFalse(refused.isSuccess());
        assertEquals("填写的员工（E2001）与任职经历（R4002）非同一个员工，请检查核对。",
            refused.getAllErrorOrValidateInfo().get(0).getMessage());
        assertNull(stored("hcdm_decadjrecord_his", 13002));

        // With no options and a file from record, naming relation 4002 still gives the same
        // mismatch message.
        OperationResult foreign = saveHis(record(13003, 6001, "2023-06-01", "9000").replace("}", ", \"empposorgrel\": 4002}"), "{}");
        assertEquals("填写的员工（E2001）与任职经历（R4002）非同一个员工，请检查核对。",
            foreign.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    void refusesAHistoryRangeReachingALaterRecord() {
        DecAdjRecordTestData.store();
        store("{\"hcdm_decadjrecord\": [" + record(13011, 6002, "2024-03-01", "3000").replace("}", ", \"datasource\": \"1\"}") + "]}");
        // The history row for item 6002 starts on 2024-01-01 and ends on 2024-05-31, which is past
        // the 2024-03-01 start of stored record 13011 for the same item, so the save is refused.
        String row = record(13012, 6002, "2024-01-01", "2500").replace("}", ", \"enddate\": \"2024-05-31\"}");

        OperationResult result = saveHis(row, "{}");

        assertFalse(result.isSuccess());
        assertEquals("该人员岗位工资本次定调薪生失效日期（2024-01-01~2024-05-31）需早于上一次定调薪生效日期（2024-03-01）。",
            result.getAllErrorOrValidateInfo().get(0).getMessage());
    }
}
