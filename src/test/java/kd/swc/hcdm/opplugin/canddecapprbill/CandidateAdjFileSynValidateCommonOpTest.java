/*
 * Checks two save checks on candidate salary approval bills. A bill dated before the pay system's
 * earliest effective date is refused. A bill already marked synced (synchstatus "30") has its
 * salary file checked. The same synced bill passes once employee data is stored, and no file row
 * is written by that check.
 */
package kd.swc.hcdm.opplugin.canddecapprbill;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.canddecapprbill.CandidateTestData.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class CandidateAdjFileSynValidateCommonOpTest {

    @Test
    void effectiveDateBeforeTheSchemeIsRefusedAndASyncedBillIsCheckedAgainstItsFile() {
        CandidateTestData.storeBase();
        String early = "\"deceffectdate\": \"2019-06-01\", \"entrydate\": \"2019-06-01\",";

        // The replace changes the bill's 2024-03-01 date that comes just before matchtype to
        // 2019-06-01, so all the bill's dates fall before 2020-01-01.
        OperationResult result = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"save\", \"rows\": ["
            + bill(101, 1, "A", early).replace("\"2024-03-01\", \"matchtype\"", "\"2019-06-01\", \"matchtype\"") + "]}");

        assertFalse(result.isSuccess());
        assertTrue(result.getAllErrorOrValidateInfo().stream().anyMatch(info -> info.getMessage()
            .equals("生效日期需晚于薪酬体系的最早生效日期（2020-01-01），请调整。")), () -> String.valueOf(result.getAllErrorOrValidateInfo()));

        OperationResult synced = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"save\", \"rows\": ["
            + bill(102, 2, "A", "\"synchstatus\": \"30\",") + "]}");

        assertFalse(synced.isSuccess());
        // Only the first 14 characters are compared, which is the message's fixed prefix ending in
        // the full-width colon; the detail after it is not checked.
        assertEquals("候选人定薪新增档案校验失败：", synced.getAllErrorOrValidateInfo().get(0).getMessage().substring(0, 14));

        // with its employee's data the synced bill's file passes the check, which saves no file
        CandidateTestData.storeEmployee();
        OperationResult checked = run("{\"entity\": \"hcdm_canddecapprbill\", \"operation\": \"save\", \"rows\": ["
            + bill(103, 1, "A", "\"synchstatus\": \"30\",") + "]}");
        assertTrue(checked.isSuccess(), () -> String.valueOf(checked.getAllErrorOrValidateInfo()));
        // A query with an empty filter array selects every file row, so zero rows shows that the
        // passing check stored no file.
        assertEquals(0, new SWCDataServiceHelper("hcdm_adjfileinfo").queryOriginalArray("id", new QFilter[0]).length);
    }
}
