/*
 * Tests the save of onboarding templates. Unlike the offer template, an over-standard amount here
 * only gives a warning and the template is still saved. In a batch, each template gets only its
 * own warnings. A template with isuseadjfile true is refused with a licence-count message and is
 * not stored.
 */
package kd.swc.hcdm.opplugin.decadjtemp;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static kd.swc.hcdm.opplugin.decadjtemp.DecAdjTempTestData.entry;
import static kd.swc.hcdm.opplugin.decadjtemp.DecAdjTempTestData.step;
import static kd.swc.hcdm.opplugin.decadjtemp.DecAdjTempTestData.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

class DecAdjTempOnBrdSaveOpTest {

    private static final String ONBRD = "hcdm_decadjtemp_onbrd";

    @BeforeAll
    static void storeStandard() throws IOException {
        DecAdjTempTestData.storeStandard();
    }

    @Test
    void savesWithAWarningForAnAmountOverStandard() {
        // overstandardtype "1" gives the below-floor message.
        OperationResult result = run(step(ONBRD, template(42001, "", entry(7001, ", 'overstandardtype': '1'")), null));

        assertTrue(result.isSuccess());
        IOperateInfo warning = result.getAllErrorOrValidateInfo().get(0);
        assertEquals("基本工资的金额低于下限。", warning.getMessage());
        // The info has level "Warning", and the result still reports success.
        assertEquals("Warning", warning.getErrorLevel());
        assertNotNull(stored(ONBRD, 42001));

        // each template of a batch gets its own warnings only
        result = run(step(ONBRD, template(42003, "", entry(7001, ", 'overstandardtype': '1'")) + ","
            + template(42004, "", entry(7001, ", 'overstandardtype': '2'")), null));
        assertEquals(Arrays.asList("42003 基本工资的金额低于下限。", "42004 基本工资的金额高于上限。"), result.getAllErrorOrValidateInfo()
            .stream().map(info -> info.getPkValue() + " " + info.getMessage()).collect(Collectors.toList()));
    }

    @Test
    void templateUsingTheFileIsRefusedByTheForbiddenLicenceCount() {
        // The header argument sets isuseadjfile true, and the entry carries employee 2001.
        OperationResult result = run(step(ONBRD, template(42002, ", 'isuseadjfile': true",
            entry(7001, ", 'employee': 2001, 'overstandardtype': '1'")), null));

        assertFalse(result.isSuccess());
        // Only the licence message comes back; the below-floor warning that type "1" gives
        // elsewhere is absent here.
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals("The licence count is not available.", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertNull(stored(ONBRD, 42002));
    }
}
