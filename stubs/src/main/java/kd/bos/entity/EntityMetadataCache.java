/*
 * Stand-in for the host platform's metadata cache, written from its callers in this project: it
 * reads metadata/<entity number>.json from the class path once per entity. The file holds "name"
 * (display name), "fields" (key to {"type", "name", and per type: "items" {value: label} for combo
 * and itemclasstype, "entity" for basedata and mulbasedata, "typeField" for itemclass, "fields" for
 * entry}) and "operations". A basedata entity says "basedata": true and may name its
 * "nameProperty" / "numberProperty" (default "name" / "number").
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    /**
     * Types here are loaded from class-path JSON files and are never evicted or reloaded, so an
     * edited file takes effect only in a new class loader; the platform builds its types from its
     * stored metadata, not from such files.
     */
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::read);
    }

    public static boolean exists(String entityNumber) {
        return TYPES.containsKey(entityNumber)
            || EntityMetadataCache.class.getClassLoader().getResource(path(entityNumber)) != null;
    }

    private static String path(String entityNumber) {
        return "metadata/" + entityNumber + ".json";
    }

    private static MainEntityType read(String entityNumber) {
        JSONObject json;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path(entityNumber))) {
            if (in == null) {
                throw new KDBizException(new ErrorCode("", "No metadata for entity " + entityNumber));
            }
            json = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", "Cannot read metadata of " + entityNumber));
        }
        MainEntityType type = json.getBooleanValue("basedata")
            ? new BasedataEntityType(entityNumber, json.getString("name"),
                json.containsKey("nameProperty") ? json.getString("nameProperty") : "name",
                json.containsKey("numberProperty") ? json.getString("numberProperty") : "number")
            : new MainEntityType(entityNumber, json.getString("name"));
        addFields(type, json.getJSONObject("fields"));
        if (json.getJSONArray("operations") != null) {
            for (Object operation : json.getJSONArray("operations")) {
                type.addOperation((JSONObject) operation);
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            JSONObject field = fields.getJSONObject(key);
            String fieldType = field.getString("type");
            String name = field.getString("name");
            switch (fieldType) {
                case "basedata":
                    type.getProperties().add(new BasedataProp(key, name, field.getString("entity")));
                    break;
                case "itemclass":
                    type.getProperties().add(new ItemClassProp(key, name, field.getString("typeField")));
                    break;
                case "mulbasedata":
                    type.getProperties().add(new MulBasedataProp(key, name, field.getString("entity")));
                    break;
                case "entry":
                    EntityType entryType = new EntityType(key);
                    addFields(entryType, field.getJSONObject("fields"));
                    type.getProperties().add(new EntryProp(key, name, entryType));
                    break;
                case "combo":
                    type.getProperties().add(new ComboProp(key, fieldType, name, items(field)));
                    break;
                case "itemclasstype":
                    type.getProperties().add(new ItemClassTypeProp(key, name, items(field)));
                    break;
                default:
                    type.getProperties().add(new DynamicProperty(key, fieldType, name));
            }
        }
    }

    private static List<ValueMapItem> items(JSONObject field) {
        List<ValueMapItem> items = new ArrayList<>();
        JSONObject values = field.getJSONObject("items");
        if (values != null) {
            values.forEach((value, label) -> items.add(new ValueMapItem(value, String.valueOf(label))));
        }
        return items;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
