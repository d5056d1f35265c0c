/*
 * Runs donothing_effect on a disabled file (D) and an active file (C), passing the effective date
 * 2023-12-01 through the var_bsed option. Both rows first get the licence message. Then file 11 is
 * refused because 2023-12-01 falls before the 2024-01-01 date that storedFile writes, and file 12
 * is refused because only disabled files may take effect.
 */
package kd.swc.hcdm.opplugin.salaryadjfile;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

class SalaryAdjFileEffectOpTest {

    @Test
    void effectChecksStatusAndDisableDateAndEndsAtTheLicenceCheck() {
        AdjFileTestData.storeBase();
        store("{\"hcdm_adjfileinfo\": [" + AdjFileTestData.storedFile(11, "TXDA0001", "C", "D", AdjFileTestData.FILE_1001)
            + "," + AdjFileTestData.storedFile(12, "TXDA0002", "C", "C", AdjFileTestData.FILE_1002) + "]}");

        OperationResult result = run("{\"entity\": \"hcdm_adjfileinfo\", \"operation\": \"donothing_effect\","
            + " \"ids\": [11, 12], \"option\": {\"var_bsed\": \"2023-12-01\"}}");

        assertFalse(result.isSuccess());
        List<String> messages = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
            .collect(Collectors.toList());
        // The expected list fixes the order: all licence messages first, then the date check, then
        // the status check.
        assertEquals(Arrays.asList("人员许可校验未通过，请联系管理员分配许可。", "人员许可校验未通过，请联系管理员分配许可。",
            "档案编号（TXDA0001）：生效日期需晚于或等于失效日期（2024-01-01）。", "档案编号(TXDA0002)：只有已失效的数据允许生效。"),
            messages);
        // The refused file 11 keeps its D status, so a failed effect writes nothing.
        assertEquals("D", stored("hcdm_adjfileinfo", 11).getString("filestatus"));
    }
}
