/*
 * Stand-in for the host platform's serialization helper, written from its callers in this project:
 * base64 of Java serialization, and JSON through fastjson.
 */
package kd.bos.dataentity.serialization;

import java.io.Serializable;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String serializeToBase64(Object obj) {
        return Base64.getEncoder().encodeToString(
                org.apache.commons.lang3.SerializationUtils.serialize((Serializable) obj));
    }

    public static Object deSerializeFromBase64(String str) {
        return org.apache.commons.lang3.SerializationUtils.deserialize(Base64.getDecoder().decode(str));
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
