/*
 * Saves coefficient rows of admin-org tables and checks the success path and each refusal message
 * of the save. storeBase sets up tables that differ in status and org, an org permission for org 8
 * only, and admin orgs whose longnumber 01!02 puts 52 under 51. save and row build the request
 * JSON, and message asserts a single failure and returns its text. Each test stores the base
 * first.
 */
package kd.swc.hcdm.opplugin.coefficient;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class CoefficientSubmitAndSaveOpTest {

    /**
     * Org-dimension tables: audited 41001, 41003 and 41005 of org 8, unaudited 41002 of org 8, audited 41004 of org 6;
     * the user may use org 8 only. Admin orgs 51, 52 (under 51) and 53.
     */
    private static void storeBase() {
        store("{\"hsbs_contrastpropconf\": [{\"id\": 2, \"entityobject\": \"haos_adminorghrf7\"}],"
            + "\"hcdm_coefficientdim\": [{\"id\": 3, \"name\": \"行政组织\", \"contrastpropconf\": 2}],"
            + "\"hcdm_coefficienttab\": [{\"id\": 41001, \"status\": \"C\", \"enable\": \"1\", \"createorg\": 8, \"coefficientdim\": 3},"
            + "{\"id\": 41002, \"status\": \"A\", \"enable\": \"1\", \"createorg\": 8, \"coefficientdim\": 3},"
            + "{\"id\": 41003, \"status\": \"C\", \"enable\": \"1\", \"createorg\": 8, \"coefficientdim\": 3},"
            + "{\"id\": 41004, \"status\": \"C\", \"enable\": \"1\", \"createorg\": 6, \"coefficientdim\": 3},"
            + "{\"id\": 41005, \"status\": \"C\", \"enable\": \"1\", \"createorg\": 8, \"coefficientdim\": 3}],"
            + "\"perm_orgperm\": [{\"id\": 9, \"entitynumber\": \"hcdm_coefficient\", \"orgids\": \"8\"}],"
            + "\"haos_adminorghrf7\": [{\"id\": 51, \"name\": \"总部\", \"longnumber\": \"01\"},"
            + "{\"id\": 52, \"name\": \"华东\", \"longnumber\": \"01!02\"}, {\"id\": 53, \"name\": \"华南\", \"longnumber\": \"03\"}]}");
    }

    /**
     * option is pasted inside the option braces, so an empty string sends an empty option object.
     * Each call saves exactly one row.
     */
    private static OperationResult save(String option, String table, long org) {
        return run("{\"entity\": \"hcdm_coefficient\", \"operation\": \"save\", \"option\": {" + option + "}, \"rows\": ["
            + row(table, org) + "]}");
    }

    /**
     * Every row has the same dimension class and the same start date, 2026-01-01, so rows differ
     * only by table and org.
     */
    private static String row(String table, long org) {
        return "{\"coefficienttab\": " + table + ", \"dimclass\": \"haos_adminorghrf7\", \"dimvalue\": " + org
            + ", \"bsed\": \"2026-01-01\"}";
    }

    /**
     * Fails the test unless the run failed with exactly one message, so a refusal that reports two
     * messages breaks the assertion.
     */
    private static String message(OperationResult result) {
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        return result.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    @Test
    void savesCoefficientsOfAnAuditedTable() {
        storeBase();

        OperationResult result = run("{\"entity\": \"hcdm_coefficient\", \"operation\": \"save\", \"rows\": ["
            + row("41001", 51) + "," + row("41001", 53) + "]}");

        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
        // The first saved row gets a boid equal to its own id, isincludesub true and an end date
        // of 2999-12-31. The table's count becomes 2, one for each saved row.
        DynamicObject first = stored("hcdm_coefficient", (Long) result.getSuccessPkIds().get(0));
        assertEquals(first.getLong("id"), first.getLong("boid"));
        assertTrue(first.getBoolean("isincludesub"));
        assertEquals("2999-12-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(first.getDate("bsled")));
        assertEquals(2, stored("hcdm_coefficienttab", 41001).getInt("latestcoefnum"));
    }

    @Test
    void refusesRepeatedValuesUnusableTablesCoveredSubOrgsAndTablesWithoutPermission() {
        storeBase();
        OperationResult saved = save("", "41003", 51);
        // audited, it stands as a version row that the duplicate check still meets
        assertTrue(run("{\"entity\": \"hcdm_coefficient\", \"operation\": \"audit\", \"ids\": "
            + saved.getSuccessPkIds() + "}").isSuccess());

        assertEquals("当前系数表已存在相同的行政组织：总部，请调整。", message(save("", "41003", 51)));
        // Table 41002 has status A, so it is refused whatever the org.
        assertEquals("只可对数据状态为已审核且使用状态为启用的“薪酬标准系数表”添加系数。", message(save("", "41002", 53)));
        // With isValidateSubOrg true, org 52 is refused because its longnumber 01!02 lies under
        // 51's 01, which is already in the table. A later save of 52 without the option succeeds.
        assertEquals("当前系数表总部的包含下级中已存在华东，请调整。",
            message(save("\"isValidateSubOrg\": \"true\"", "41003", 52)));
        // The three refusals leave the table's count at 1.
        assertEquals(1, stored("hcdm_coefficienttab", 41003).getInt("latestcoefnum"));
        assertTrue(save("", "41003", 52).isSuccess());
        // Table 41004 was created by org 6, which the perm_orgperm row does not grant, so it is
        // refused with the not-found-or-no-permission message.
        assertEquals("薪酬标准系数表数据不存在或者无薪酬标准系数表权限。", message(save("", "41004", 53)));
        // a table with no stored coefficients: the batch's own rows are compared
        assertEquals("当前系数表已存在相同的行政组织：华南，请调整。", message(run("{\"entity\": \"hcdm_coefficient\","
            + " \"operation\": \"save\", \"rows\": [" + row("41005", 53) + "," + row("41005", 53) + "]}")));
    }
}
