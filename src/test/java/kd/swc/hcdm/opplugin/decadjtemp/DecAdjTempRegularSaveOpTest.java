package kd.swc.hcdm.opplugin.decadjtemp;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static kd.swc.hcdm.opplugin.decadjtemp.DecAdjTempTestData.entry;
import static kd.swc.hcdm.opplugin.decadjtemp.DecAdjTempTestData.step;
import static kd.swc.hcdm.opplugin.decadjtemp.DecAdjTempTestData.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class DecAdjTempRegularSaveOpTest {

    private static final String REG = "hcdm_decadjtemp_reg";

    @BeforeAll
    static void storeStandard() throws IOException {
        DecAdjTempTestData.storeStandard();
    }

    @Test
    void savesAndRefusesAnItemOutsideItsStandardTableOrABsedBeforeTheScheme() {
        OperationResult saved = run(step(REG, template(43001, "", entry(7001, "")), null));
        assertTrue(saved.isSuccess());
        assertEquals(1, stored(REG, 43001).getDynamicObjectCollection("adjentry").size());

        store("{'hcdm_salarystandard': [{'id': 6002, 'name': '经理薪酬标准表', 'salarystditem': [{'salaryitem': 7002}]}]}"
            .replace('\'', '"'));
        OperationResult notInTable = run(step(REG, template(43002, "", entry(7001, "").replace("6001", "6002")), null));
        assertFalse(notInTable.isSuccess());
        assertEquals("基本工资未包含在经理薪酬标准表中，无法进行标准匹配，请先检查数据。",
            notInTable.getAllErrorOrValidateInfo().get(0).getMessage());
        assertNull(stored(REG, 43002));

        OperationResult early = run(step(REG, template(43003, ", 'isuseadjfile': true",
            entry(7001, "")).replace("2025-01-01", "2023-06-30"), null));
        assertFalse(early.isSuccess());
        assertEquals("薪酬体系的最早生效日期（2024-01-01）晚于转正日期（2023-06-30），会导致创建档案失败，请调整薪酬体系的日期早于或等于转正日期。",
            early.getAllErrorOrValidateInfo().get(0).getMessage());
    }
}
