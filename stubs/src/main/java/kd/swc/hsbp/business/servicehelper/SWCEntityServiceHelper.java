/*
 * Stand-in for the salary base module's entity metadata helper, written from its callers in this
 * project.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class SWCEntityServiceHelper {

    /** The keys of every field of the entity's header. */
    public static List<String> getFields(MainEntityType type) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            fields.add(property.getName());
        }
        return fields;
    }

    /** "id" and every header field of the entity, comma-separated. */
    public static String getSelectProperties(String entityName) {
        List<String> fields = getFields(EntityMetadataCache.getDataEntityType(entityName));
        fields.add(0, "id");
        return String.join(",", fields);
    }
}
