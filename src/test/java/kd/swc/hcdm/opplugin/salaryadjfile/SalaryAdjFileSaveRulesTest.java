/*
 * Saves two rows that break many save rules and checks the complete list of messages in order. Row
 * one is a new file built on a deleted employee and relation. Row two edits stored file 11 with
 * another person's fields. After deleting the code rule, a plain save must report that no code
 * rule is available.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class SalaryAdjFileSaveRulesTest {

    /**
     * Keeps the order the result lists messages in, so comparing with a list checks that order as
     * well.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void saveChecksRelationsFieldsAndUnchangeableFields() {
        AdjFileTestData.storeBase();
        // Adds employee 1003 and relation 3003, both flagged isdeleted, and scheme 702. Scheme 702
        // has country 2 and no salaystructure entry, so it does not contain structure 601.
        store("{\"hsbs_employee\": [{\"id\": 1003, \"name\": \"王五\", \"empnumber\": \"E003\", \"isdeleted\": true}],"
            + "\"hsbs_empposorgrel\": [{\"id\": 3003, \"number\": \"R003\", \"employee\": 1003, \"isdeleted\": true}],"
            + "\"hcdm_stdscm\": [{\"id\": 702, \"name\": \"海外体系\", \"country\": 2}],"
            + "\"hcdm_adjfileinfo\": [" + AdjFileTestData.storedFile(11, "TXDA0009", "A", "A", AdjFileTestData.FILE_1001)
            + "]}");

        // Row one uses assignment 2002 (employee 1002) and adminorg 302 and empgroup 1020, which
        // have no stored rows. Row two is file 11 carrying employee 1002's fields, but with
        // assignment 2001 and org 101.
        OperationResult result = run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"save\", \"rows\": ["
            + "{\"bsed\": \"2024-01-01\", \"employee\": 1003, \"empposorgrel\": 3003, \"assignment\": 2002,"
            + " \"adminorg\": 302, \"empgroup\": 1020, \"org\": 100, \"country\": 1, \"salarystructure\": 601, \"stdscm\": 702},"
            + "{\"id\": 11, \"boid\": 11, \"number\": \"TXDA0009\", \"bsed\": \"2024-01-01\", \"status\": \"A\","
            + AdjFileTestData.FILE_1002.replace("\"assignment\": 2002", "\"assignment\": 2001")
                .replace("\"org\": 100", "\"org\": 101") + "}]}");

        // The first eight messages belong to row one and the last four to row two. A "null" name
        // appears where the referenced row is not stored: group 1020, adminorg 302, and orgs 100
        // and 101.
        assertEquals(Arrays.asList("该人员的入职已被撤回，不允许保存档案。", "档案关联的任职已废弃，请调整。",
            "所填写的定调薪档案分组“null”业务分类不属于薪酬管理，请确认并调整。",
            "所填写的薪酬管理属地的国家/地区与薪酬结构“标准结构”或薪酬体系“海外体系”的国家/地区不匹配，请调整。",
            "所填写的薪酬体系“海外体系”未包含薪酬结构“标准结构”，请调整。", "所填写的组织分配号“A002”不属于该人员，请调整。",
            "所填写的组织分配号“A002”与该人员任职“R003”不匹配，请调整。", "所填写的行政组织“null”与关联任职中的行政组织“”不一致，请调整。",
            "所填写的组织分配号“A001”不属于该人员，请调整。", "所填写的组织分配号“A001”与该人员任职“R002”不匹配，请调整。",
            "所填写的档案编号”TXDA0009”不属于该人员，请调整。",
            "所填写的薪酬管理组织”null”与该人员档案对应的薪酬管理组织”null”不一致，请确认并调整。"),
            messages(result));

        // Deleting rule 1, the only code rule storeBase stores, leaves the next save without a
        // rule.
        new SWCDataServiceHelper("bos_coderule").deleteByFilter(new QFilter[] {new QFilter("id", "=", 1L)});
        OperationResult noRule = run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"save\", \"rows\": [{"
            + "\"bsed\": \"2024-01-01\", " + AdjFileTestData.FILE_1002 + "}]}");
        // contains is used because the same save may report other messages besides this one.
        assertTrue(messages(noRule).contains("定调薪档案无可用的编码规则，请检查“编码规则配置”。"));
    }
}
