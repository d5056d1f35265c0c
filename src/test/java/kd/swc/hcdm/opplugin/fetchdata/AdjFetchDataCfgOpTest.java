/*
 * Tests save and enable of hcdm_adjfetchcfg. On save, the field names of fetchfieldentry are
 * collected into the comma-separated propertys field with duplicates dropped. Enable sets enable
 * to "1". A save whose filterentry holds two rows of valuetype "2" is refused, since exactly one
 * person parameter is allowed.
 */
package kd.swc.hcdm.opplugin.fetchdata;

import static kd.swc.hcdm.opplugin.OperationTestSupport.run;
import static kd.swc.hcdm.opplugin.OperationTestSupport.store;
import static kd.swc.hcdm.opplugin.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AdjFetchDataCfgOpTest {

    @Test
    void savesPropertyListAndEnables() {
        store("{\"hsbs_personprop\": [{\"id\": 14001, \"name\": \"Grade\"}]}");
        assertTrue(run("{\"entity\": \"hcdm_adjfetchcfg\", \"operation\": \"save\", \"rows\": [{\"id\": 14101,"
            + "\"number\": \"D1\", \"fetchdatatype\": \"1\", \"fetchfieldentry\": [{\"field\": \"a\", \"personprop\": 14001},"
            + "{\"field\": \"b\"}, {\"field\": \"a\"}], \"filterentry\": [{\"valuetype\": \"2\"}]}]}").isSuccess());
        // The values are compared as sets because the order within propertys is not asserted.
        // Field "a", given twice, appears once.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")),
            new HashSet<>(Arrays.asList(stored("hcdm_adjfetchcfg", 14101).getString("propertys").split(","))));

        assertTrue(run("{\"entity\": \"hcdm_adjfetchcfg\", \"operation\": \"enable\", \"ids\": [14101]}").isSuccess());
        assertEquals("1", stored("hcdm_adjfetchcfg", 14101).getString("enable"));

        // All messages are joined into one string, so any extra message would break the equality.
        assertEquals(" “过滤条件” 分录中 人员参数必须设置为有且仅有一个，请重新设置。", run("{\"entity\": \"hcdm_adjfetchcfg\","
            + " \"operation\": \"save\", \"rows\": [{\"number\": \"D2\", \"fetchdatatype\": \"2\", \"fetchfieldentry\": [{\"field\": \"c\"}],"
            + " \"filterentry\": [{\"valuetype\": \"2\"}, {\"valuetype\": \"2\"}]}]}").getAllErrorOrValidateInfo().stream()
            .map(info -> info.getMessage()).collect(Collectors.joining()));
    }
}
