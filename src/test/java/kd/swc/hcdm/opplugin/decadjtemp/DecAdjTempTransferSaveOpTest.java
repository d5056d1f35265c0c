/*
 * Tests the save of transfer templates. With isuseadjfile true, the licence check stops the save
 * with a message asking for a licence, and nothing is stored. Without that flag, a template saves
 * with its one entry.
 */
package kd.swc.hcdm.opplugin.decadjtemp;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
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

class DecAdjTempTransferSaveOpTest {

    private static final String TRANSFER = "hcdm_decadjtemp_transfer";

    @BeforeAll
    static void storeStandard() throws IOException {
        DecAdjTempTestData.storeStandard();
    }

    @Test
    void templateUsingTheFileIsStoppedByTheLicenceCheck() {
        // The first entry, item 7002, names no employee. The second carries employee 2001 and
        // assignment 9001.
        OperationResult result = run(step(TRANSFER, template(44001, ", 'isuseadjfile': true",
            entry(7002, "") + ", " + entry(7001, ", 'employee': 2001, 'assignment': 9001")), null));

        assertFalse(result.isSuccess());
        assertEquals("人员许可校验未通过，请联系管理员分配许可。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertNull(stored(TRANSFER, 44001));
    }

    @Test
    void templateNotUsingTheFileSaves() {
        // The same kind of template without isuseadjfile passes, so the flag is what brings in the
        // licence check.
        assertTrue(run(step(TRANSFER, template(44002, "", entry(7001, ", 'employee': 2001")), null)).isSuccess());
        assertEquals(1, stored(TRANSFER, 44002).getDynamicObjectCollection("adjentry").size());
    }
}
