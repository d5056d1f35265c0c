/*
 * Stand-in for the host platform's entity metadata, written from its callers in this project: the
 * entity number, display name, fields and the operations with their bound plug-ins and validators.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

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

    /** The fields of the header and of the entries, by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            fields.put(property.getName(), property);
            if (property instanceof EntryProp) {
                ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()
                    .forEach(entryField -> fields.put(entryField.getName(), entryField));
            }
        }
        return fields;
    }

    /** This type and its entries' row types, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                entities.put(property.getName(),
                    (EntityType) ((EntryProp) property).getDynamicCollectionItemPropertyType());
            }
        }
        return entities;
    }
}
