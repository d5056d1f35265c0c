/*
 * Tests the save of offer-stage adjustment templates built by DecAdjTempTestData, each holding
 * entries per standard item. An entry's overstandardtype decides the path. With "0" the template
 * saves. With "2" the save stops on a confirmation message, and rerunning with
 * interactionconfirmresult true saves it. The last test sends several faults in one batch and
 * asserts the exact messages, their order and the template each belongs to.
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
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class DecAdjTempOfferSaveOpTest {

    private static final String OFFER = "hcdm_decadjtemp_offer";

    /**
     * Runs once for the class, so all tests share the stored standard data, including the scheme
     * that one test adds.
     */
    @BeforeAll
    static void storeStandard() throws IOException {
        DecAdjTempTestData.storeStandard();
    }

    @Test
    void offerWithTwoEntriesWithinStandardSaves() {
        // Two entries, for items 7001 and 7002, both marked within standard.
        OperationResult result = run(step(OFFER, template(41001, "",
            entry(7001, ", 'overstandardtype': '0'") + ", " + entry(7002, ", 'overstandardtype': '0'")), null));

        assertTrue(result.isSuccess());
        assertEquals(2, stored(OFFER, 41001).getDynamicObjectCollection("adjentry").size());
    }

    @Test
    void refusesStartAfterEndAndAsksToConfirmAnAmountOverStandard() {
        // entry() starts every entry on 2025-01-01, so an end date of 2024-12-31 lies before the
        // start and is refused.
        OperationResult refused = run(step(OFFER, template(41002, "", entry(7001, ", 'enddate': '2024-12-31'")), null));
        assertFalse(refused.isSuccess());
        assertEquals("基本工资：定调薪信息生效日期（2025-01-01）不能大于失效日期（2024-12-31）。",
            refused.getAllErrorOrValidateInfo().get(0).getMessage());
        assertNull(stored(OFFER, 41002));

        String overStandard = template(41003, "", entry(7001, ", 'overstandardtype': '2'"));
        OperationResult asked = run(step(OFFER, overStandard, null));
        assertFalse(asked.isSuccess());
        // The confirmation text is read from the result's own message, not from the error list.
        assertTrue(asked.getMessage().contains("基本工资的金额高于上限。"), asked.getMessage());
        assertNull(stored(OFFER, 41003));

        // The same rows with interactionconfirmresult true save, and the entry keeps
        // overstandardtype "2".
        assertTrue(run(step(OFFER, overStandard, "{'interactionconfirmresult': 'true'}")).isSuccess());
        assertEquals("2", stored(OFFER, 41003).getDynamicObjectCollection("adjentry").get(0).getString("overstandardtype"));
    }

    @Test
    void refusesASchemeNotInEffectAMissingStandardOrRangeAndAnAmountOverTheMaximum() {
        // Scheme 5002 has status A; draftScheme points an entry at it to trigger the not-in-effect
        // message.
        store("{\"hcdm_stdscm\": [{\"id\": 5002, \"name\": \"暂存体系\", \"status\": \"A\", \"enable\": \"1\"}]}");
        // Template 41011 packs three faults: matchtype "2" on item 7001, a null salarystdv on item
        // 7002, and a third entry whose amount is too large.
        String standardRules = template(41011, "", entry(7001, ", 'matchtype': '2'") + ", "
            + entry(7002, ", 'salarystdv': null") + ", " + entry(7001, ", 'amount': 10000000000000"));
        String draftScheme = template(41012, "", entry(7001, ", 'stdscmv': 5002"));

        OperationResult result = run(step(OFFER, standardRules + ", " + draftScheme, null));

        assertFalse(result.isSuccess());
        // 41012's message comes first although it was sent second. Within 41011, the message for
        // entry 2 precedes the one for entry 1, and the amount message names row 3.
        assertEquals(Arrays.asList("41012 基本工资未匹配到生效中的薪酬体系版本，无法更新体系相关信息。",
            "41011 岗位津贴未匹配到生效中的薪酬标准表版本，无法更新薪酬标准相关信息。",
            "41011 基本工资薪酬标准对照属性与人员信息不匹配，请调整薪酬对照属性或人员信息。",
            "41011 定调薪信息第3行的【金额】值超出最大值（10000000000000）。"),
            result.getAllErrorOrValidateInfo().stream().map(info -> info.getPkValue() + " " + info.getMessage())
                .collect(Collectors.toList()));
    }
}
