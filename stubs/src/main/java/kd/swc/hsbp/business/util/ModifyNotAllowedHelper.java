/*
 * Stand-in for a base module's helper that finds changed fields which may not change, written from
 * its callers in this project. Each object is compared with its stored row; a basedata field is
 * compared by the id it points at.
 */
package kd.swc.hsbp.business.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;

public class ModifyNotAllowedHelper {

    /** Stored id -> one map per changed field: "unModifiedField" (the field) and "oldValue" (the stored value). */
    public static Map<Long, List<Map<String, Object>>> checkNotAllowedModifyField(List<DynamicObject> dataEntities,
        List<String> fields) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(dataEntities.size());
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject[] stored = DB.load(EntityMetadataCache.getDataEntityType(
                dataEntity.getDataEntityType().getName()), Collections.singletonList(dataEntity.getPkValue()));
            if (stored.length == 0) {
                continue;
            }
            for (String field : fields) {
                if (!Objects.equals(valueOf(dataEntity.get(field)), valueOf(stored[0].get(field)))) {
                    Map<String, Object> changed = new HashMap<>(2);
                    changed.put("unModifiedField", field);
                    changed.put("oldValue", stored[0].get(field));
                    result.computeIfAbsent(dataEntity.getLong("id"), key -> new ArrayList<>()).add(changed);
                }
            }
        }
        return result;
    }

    private static Object valueOf(Object value) {
        Object plain = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return plain instanceof Number ? (Object) ((Number) plain).longValue() : plain;
    }
}
