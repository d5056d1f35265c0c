/*
 * Tests the save of regular adjustment templates. A template with item 7001 on standard table 6001
 * saves. Then table 6002, listing only item 7002, is stored, and an entry pointing item 7001 at
 * that table is refused with a message naming both the item and the table.
 */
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
    void savesAndRefusesAnItemOutsideItsStandardTable() {
        OperationResult saved = run(step(REG, template(43001, "", entry(7001, "")), null));
        assertTrue(saved.isSuccess());
        assertEquals(1, stored(REG, 43001).getDynamicObjectCollection("adjentry").size());

        // Table 6002 lists salary item 7002 only. The single quotes are turned into double quotes
        // before storing.
        store("{'hcdm_salarystandard': [{'id': 6002, 'name': '经理薪酬标准表', 'salarystditem': [{'salaryitem': 7002}]}]}"
            .replace('\'', '"'));
        // The replace turns salarystdv 6001 into 6002. entry(7001, "") holds "6001" nowhere else,
        // so no other field changes.
        OperationResult notInTable = run(step(REG, template(43002, "", entry(7001, "").replace("6001", "6002")), null));
        assertFalse(notInTable.isSuccess());
        assertEquals("基本工资未包含在经理薪酬标准表中，无法进行标准匹配，请先检查数据。",
            notInTable.getAllErrorOrValidateInfo().get(0).getMessage());
        assertNull(stored(REG, 43002));

    }
}
