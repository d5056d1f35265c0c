/*
 * Tests save, enable and audit of hcdm_decadjfetchcfg. The shared data holds variables 13101 and
 * 13102 and four configurations on hcdm_decadjconfirm. C1 is enabled and uses 13101, C2 is
 * disabled with 13101, C3 is disabled with 13102, and C4 has status B, enable "1" and 13101. Save
 * checks each fetch field's data type and each filter's two types. Enable refuses a configuration
 * whose variable an enabled one already uses, and audit of C4 is refused.
 */
package kd.swc.hcdm.opplugin.fetchdata;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class DecAdjFetchCfgOpTest {

    @BeforeAll
    static void data() {
        // Stored once for the class. The enable test leaves C3 enabled, and other tests of this
        // class can see that.
        store("{\"hcdm_adjvarcfg\": [{\"id\": 13101, \"name\": \"Times\"}, {\"id\": 13102, \"name\": \"Date\"}],"
            + "\"hcdm_decadjfetchcfg\": ["
            + "{\"id\": 13201, \"number\": \"C1\", \"status\": \"C\", \"enable\": \"1\", \"fetchsource\": \"hcdm_decadjconfirm\","
            + "\"fetchfieldentry\": [{\"adjvarcfg\": 13101, \"fetchfield\": \"sendnum\", \"fetchfielddatatype\": \"integer\"}]},"
            + "{\"id\": 13202, \"number\": \"C2\", \"status\": \"C\", \"enable\": \"0\", \"fetchsource\": \"hcdm_decadjconfirm\","
            + "\"fetchfieldentry\": [{\"adjvarcfg\": 13101, \"fetchfield\": \"sendnum\", \"fetchfielddatatype\": \"integer\"}]},"
            + "{\"id\": 13203, \"number\": \"C3\", \"status\": \"C\", \"enable\": \"0\", \"fetchsource\": \"hcdm_decadjconfirm\","
            + "\"fetchfieldentry\": [{\"adjvarcfg\": 13102, \"fetchfield\": \"bsed\", \"fetchfielddatatype\": \"date\"}]},"
            + "{\"id\": 13204, \"number\": \"C4\", \"status\": \"B\", \"enable\": \"1\", \"fetchsource\": \"hcdm_decadjconfirm\","
            + "\"fetchfieldentry\": [{\"adjvarcfg\": 13101, \"fetchfield\": \"sendnum\", \"fetchfielddatatype\": \"integer\"}]}]}");
    }

    @Test
    void saveRefusesFieldOrFilterTypesThatDiffer() {
        // 13301 maps sendnum as integer and adjfile as long, and is accepted. 13302 declares bsed
        // as numeric, and 13303 sets a text filter against a date comparison.
        OperationResult result = run("{\"entity\": \"hcdm_decadjfetchcfg\", \"operation\": \"save\", \"rows\": ["
            + "{\"id\": 13301, \"number\": \"N1\", \"fetchsource\": \"hcdm_decadjconfirm\", \"fetchfieldentry\": ["
            + "{\"adjvarcfg\": 13101, \"fetchfield\": \"sendnum\", \"fetchfielddatatype\": \"integer\"},"
            + "{\"adjvarcfg\": 13102, \"fetchfield\": \"adjfile\", \"fetchfielddatatype\": \"long\"}]},"
            + "{\"id\": 13302, \"number\": \"N2\", \"fetchsource\": \"hcdm_decadjconfirm\", \"fetchfieldentry\": ["
            + "{\"adjvarcfg\": 13102, \"fetchfield\": \"bsed\", \"fetchfielddatatype\": \"numeric\", \"fetchfieldname\": \"Date\"}]},"
            + "{\"id\": 13303, \"number\": \"N3\", \"fetchsource\": \"hcdm_decadjconfirm\", \"filterentry\": ["
            + "{\"valuetype\": \"2\", \"filterdatatype\": \"text\", \"comparedatatype\": \"date\"}]}]}");

        assertEquals(Collections.singletonList(13301L), result.getSuccessPkIds());
        // 13303's error comes before 13302's although the rows were sent in the other order.
        assertEquals(13303L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals(13302L, result.getAllErrorOrValidateInfo().get(1).getPkValue());
        // 13302's message opens with its fetchfieldname "Date".
        assertTrue(result.getAllErrorOrValidateInfo().get(1).getMessage().startsWith("Date"));
        // fetchsource is stored as a reference whose id is the entity number.
        assertEquals("hcdm_decadjconfirm", stored("hcdm_decadjfetchcfg", 13301).getString("fetchsource.id"));
    }

    @Test
    void enableRefusesVariableOfAnotherEnabledConfiguration() {
        // 13202 shares variable 13101 with the enabled C1, while 13203 uses 13102, which no
        // enabled configuration uses.
        OperationResult result = run("{\"entity\": \"hcdm_decadjfetchcfg\", \"operation\": \"enable\","
            + "\"ids\": [13202, 13203]}");

        assertEquals(Collections.singletonList(13203L), result.getSuccessPkIds());
        // The refusal names C1, the enabled configuration that already uses the variable.
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("C1"));
        assertEquals("0", stored("hcdm_decadjfetchcfg", 13202).getString("enable"));
        assertEquals("1", stored("hcdm_decadjfetchcfg", 13203).getString("enable"));
    }

    @Test
    void auditRefusesVariableOfAnotherEnabledConfiguration() {
        // C4 has status B and shares 13101 with the enabled C1. The audit fails, and the status
        // stays B.
        assertFalse(run("{\"entity\": \"hcdm_decadjfetchcfg\", \"operation\": \"audit\", \"ids\": [13204]}").isSuccess());
        assertEquals("B", stored("hcdm_decadjfetchcfg", 13204).getString("status"));
    }
}
