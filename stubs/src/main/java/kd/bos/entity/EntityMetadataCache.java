/*
 * Stand-in for the host platform's metadata cache, written from its callers in this project: it
 * reads metadata/<entity number>.json from the class path once per entity.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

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
        MainEntityType type = new MainEntityType(entityNumber, json.getString("name"));
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                JSONObject field = fields.getJSONObject(key);
                String fieldType = field.getString("type");
                type.getProperties().add("basedata".equals(fieldType)
                    ? new BasedataProp(key, field.getString("name"), field.getString("entity"))
                    : new DynamicProperty(key, fieldType, field.getString("name")));
            }
        }
        if (json.getJSONArray("operations") != null) {
            for (Object operation : json.getJSONArray("operations")) {
                type.addOperation((JSONObject) operation);
            }
        }
        return type;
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
