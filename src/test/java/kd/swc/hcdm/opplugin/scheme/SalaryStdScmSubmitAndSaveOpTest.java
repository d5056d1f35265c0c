/*
 * Checks the save operation of the "hcdm_stdscm" scheme entity through the shared test helpers:
 * store seeds base data, run executes a save given as JSON rows, and stored reads a saved row
 * back. The tests expect schemes on one structure to save only when their date ranges do not
 * overlap, each entry's standard item to belong to its salary standard, at least one structure to
 * be set and each application scope to appear on one entry row only. In a batch, each scheme is
 * expected to get only its own errors.
 */
package kd.swc.hcdm.opplugin.scheme;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

class SalaryStdScmSubmitAndSaveOpTest {

    @BeforeAll
    static void storeBaseData() {
        // Standard 52007 lists only item 52005 in its items, so an entry naming item 52006 with
        // that standard is the "foreign item" case used below.
        store("{\"bos_org\": [{\"id\": 52001, \"name\": \"总部\"}], \"bd_country\": [{\"id\": 52002, \"name\": \"中国\"}],"
            + "\"hcdm_salaystructure\": [{\"id\": 52003, \"name\": \"管理序列\"}, {\"id\": 52004, \"name\": \"技术序列\"}],"
            + "\"hsbs_standarditem\": [{\"id\": 52005, \"name\": \"基本工资\"}, {\"id\": 52006, \"name\": \"岗位津贴\"}],"
            + "\"hcdm_salarystandard\": [{\"id\": 52007, \"name\": \"基本工资标准\", \"salarystditem\": [{\"salaryitem\": 52005}]}]}");
    }

    /** A scheme of create org 52001 in China with one entry row: item 52005 of standard 52007 on structure 52003. */
    private static String scheme(long id, String structures, String bsed, String bsled, long item, String appScope) {
        // The structures argument is pasted in as raw JSON array text and appScope as a string, so
        // "A,B" gives one entry row two scopes.
        return "{\"id\": " + id + ", \"number\": \"SCM" + id + "\", \"name\": \"体系" + id + "\","
            + " \"datastatus\": \"1\", \"createorg\": 52001, \"country\": 52002, \"salaystructure\": " + structures + ","
            + " \"bsed\": \"" + bsed + "\", \"bsled\": \"" + bsled + "\", \"entryentity\": ["
            + "{\"salarystandard\": 52007, \"standarditem\": " + item + ", \"salstructurent\": 52003, \"appscope\": \"" + appScope + "\"}]}";
    }

    private static OperationResult save(String rows) {
        return run("{\"entity\": \"hcdm_stdscm\", \"operation\": \"save\", \"rows\": [" + rows + "]}");
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void savesSchemesWithDisjointDatesAndRefusesAnOverlappingOneSharingAStructure() {
        // Both schemes use structure 52003, but their ranges (January to June, July to December)
        // do not overlap, so both are expected to save.
        assertTrue(save(scheme(52101, "[52003]", "2025-01-01", "2025-06-30", 52005, "A")).isSuccess());
        assertTrue(save(scheme(52102, "[52003]", "2025-07-01", "2025-12-31", 52005, "A")).isSuccess());
        assertEquals("A", stored("hcdm_stdscm", 52102).getString("status"));

        // Scheme 52103 runs from March to September, overlapping both saved schemes on structure
        // 52003; only one message is expected, not one per overlapped scheme.
        OperationResult result = save(scheme(52103, "[52003, 52004]", "2025-03-01", "2025-09-30", 52005, "A"));

        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("已存在薪酬管理组织为总部且薪酬结构为管理序列的薪酬体系，请核实后再添加。"), messages(result));

        // in a batch, a foreign item and an overlap are each reported on their own scheme only
        result = save(scheme(52104, "[52003]", "2026-01-01", "2026-12-31", 52006, "A") + ","
            + scheme(52105, "[52004]", "2025-03-01", "2025-09-30", 52005, "A").replace("\"salstructurent\": 52003", "\"salstructurent\": 52004")
            + "," + scheme(52106, "[52003]", "2025-03-01", "2025-09-30", 52005, "A"));
        // 52104 is dated 2026, so only its foreign item 52006 fails; 52105 overlaps in dates but
        // has only structure 52004, so it is expected to pass; 52106 overlaps on 52003. Prefixing
        // each message with its primary key and sorting makes the expected order fixed.
        assertEquals(Arrays.asList("52104 SCM52104：体系52104的基本工资标准中不存在岗位津贴，请核实后再添加。",
            "52106 已存在薪酬管理组织为总部且薪酬结构为管理序列的薪酬体系，请核实后再添加。"), result.getAllErrorOrValidateInfo().stream()
            .map(info -> info.getPkValue() + " " + info.getMessage()).sorted().collect(Collectors.toList()));
    }

    @Test
    void refusesMissingStructureRepeatedScopeAndForeignItem() {
        String noStructure = scheme(52201, "[]", "2030-01-01", "2030-12-31", 52005, "A");
        assertEquals(Arrays.asList("请填写“薪酬结构”。"), messages(save(noStructure)));

        // Only the closing "]}" of the entry list matches, so a second entry row is appended with
        // scope B, which the first row's "A,B" already holds.
        String repeated = scheme(52202, "[52003]", "2031-01-01", "2031-12-31", 52005, "A,B").replace("]}",
            ", {\"salarystandard\": 52007, \"standarditem\": 52005, \"salstructurent\": 52003, \"appscope\": \"B\"}]}");
        assertEquals(Arrays.asList("体系设置中第1行、第2行对【应用范围】进行了重复设置，需删除其中一行，请调整。"), messages(save(repeated)));

        // Unlike the batch case above, messages() keeps only the message text, so no primary key
        // prefix appears here.
        OperationResult foreign = save(scheme(52203, "[52003]", "2032-01-01", "2032-12-31", 52006, "A"));
        assertEquals(Arrays.asList("SCM52203：体系52203的基本工资标准中不存在岗位津贴，请核实后再添加。"), messages(foreign));
    }
}
