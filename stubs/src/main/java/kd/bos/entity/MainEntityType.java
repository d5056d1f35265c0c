/*
 * Stand-in for the host platform's entity metadata, written from its callers in this project: the
 * entity number, display name, fields and the operations with their bound plug-ins and validators.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final LocaleString displayName;

    private final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();

    public MainEntityType(String name, String displayName) {
        super(name);
        this.displayName = new LocaleString(displayName);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The operation's metadata: key, kind, name, plugins and validators; null when not defined. */
    public Map<String, Object> getOperation(String key) {
        return operations.get(key);
    }

    void addOperation(Map<String, Object> operation) {
        operations.put((String) operation.get("key"), operation);
    }
}
