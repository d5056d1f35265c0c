/*
 * Test helpers: store seeds rows through ScenarioRunner, run invokes one operation step, and
 * stored reads a row back by entity and id.
 */
package kd.swc.hcdm.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.runner.ScenarioRunner;

/**
 * Stores rows and runs operation steps as the runner does; JSON in the scenario file's shape.
 */
public final class OperationTestSupport {

    private OperationTestSupport() {
    }

    public static void store(String dataJson) {
        // OrderedField keeps the JSON keys in written order, so entities are handed over as the
        // test lists them.
        ScenarioRunner.storeData(JSON.parseObject(dataJson, Feature.OrderedField));
    }

    public static OperationResult run(String stepJson) {
        return ScenarioRunner.invoke(JSON.parseObject(stepJson));
    }

    public static DynamicObject stored(String entity, long id) {
        DynamicObject[] rows = DB.load(EntityMetadataCache.getDataEntityType(entity), Collections.singletonList(id));
        // Returns null when the row is absent, so tests can assert a deletion.
        return rows.length == 0 ? null : rows[0];
    }
}
