/*
 * Stand-in for the host platform's data row, written from its callers in this project. Values are
 * kept by field key; the primary key is the value of "id". A basedata field holds the referenced
 * row as a DynamicObject, so dotted paths such as "employee.empnumber" walk into it; an entry or
 * multi-basedata field holds a DynamicObjectCollection. A row made as new DynamicObject(type, pk)
 * of an entity is a reference: it reads the stored row's values the first time a value it lacks is
 * asked for. Equality is identity.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObject extends DataEntityBase {

    private static final String ID_SUFFIX = "_id";

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    private final DataEntityState state = new DataEntityState();

    /** True for a reference whose stored values have not been read yet. */
    private boolean unread;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        values.put("id", pk);
        unread = pk != null && type instanceof MainEntityType;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String prop) {
        return type.getProperties().containsKey(prop) || values.containsKey(prop);
    }

    /**
     * The value of a field or of a dotted path through basedata fields; null where the path breaks.
     * "x_id" gives the id of basedata field x. An unset entry or multi-basedata field gives a new
     * empty collection that stays in the row.
     */
    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        int dot = prop.indexOf('.');
        if (dot > 0) {
            Object head = get(prop.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(prop.substring(dot + 1)) : null;
        }
        if (prop.endsWith(ID_SUFFIX) && property(stem(prop)) instanceof BasedataProp) {
            Object reference = get(stem(prop));
            return reference instanceof DynamicObject ? ((DynamicObject) reference).getPkValue() : (Object) 0L;
        }
        if (unread) {
            unread = false;
            DynamicObject[] stored = DB.load((MainEntityType) type, Collections.singletonList(getPkValue()));
            if (stored.length > 0) {
                stored[0].values.forEach(values::putIfAbsent);
                return get(prop);
            }
        }
        IDataEntityProperty property = property(prop);
        if (property instanceof EntryProp) {
            DynamicObjectCollection rows =
                new DynamicObjectCollection(((EntryProp) property).getDynamicCollectionItemPropertyType());
            values.put(prop, rows);
            return rows;
        }
        if (property instanceof MulBasedataProp) {
            DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(
                ((MulBasedataProp) property).getDynamicCollectionItemPropertyType());
            values.put(prop, rows);
            return rows;
        }
        return null;
    }

    /**
     * Sets a field, or the field at the end of a dotted path (kept under the dotted key when the path
     * breaks, as in flat query rows). An id (Long, Integer or numeric String) set into a basedata field, or into its
     * "x_id" companion, becomes a reference to that row; 0 clears it.
     */
    public void set(String prop, Object value) {
        int dot = prop.indexOf('.');
        if (dot > 0 && !values.containsKey(prop)) {
            Object head = get(prop.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(prop.substring(dot + 1), value);
                return;
            }
        }
        IDataEntityProperty property = property(prop);
        if (property == null && prop.endsWith(ID_SUFFIX) && property(stem(prop)) instanceof BasedataProp) {
            Object current = get(stem(prop));
            if (!(current instanceof DynamicObject) || value == null
                || toLong(((DynamicObject) current).getPkValue()) != toLong(value)) {
                set(stem(prop), value);
            }
            return;
        }
        if (property instanceof BasedataProp && value instanceof String && !((String) value).matches("-?\\d*")) {
            // an entity keyed by its number (the entity object behind a fetch source)
            values.put(prop, DB.reference(((BasedataProp) property).getBaseEntityId(), value));
            return;
        }
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            long id = toLong(value);
            String entity = property instanceof ItemClassProp
                ? getString(((ItemClassProp) property).getTypePropName())
                : ((BasedataProp) property).getBaseEntityId();
            values.put(prop, id == 0L ? null : DB.reference(entity, id));
            return;
        }
        values.put(prop, value);
    }

    public String getString(String prop) {
        Object value = get(prop);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String prop) {
        return toLong(get(prop));
    }

    public int getInt(String prop) {
        return (int) toLong(get(prop));
    }

    public boolean getBoolean(String prop) {
        Object value = get(prop);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String prop) {
        Object value = get(prop);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value.toString().isEmpty() ? null : new BigDecimal(value.toString());
    }

    public Date getDate(String prop) {
        Object value = get(prop);
        return value instanceof Date ? (Date) value : null;
    }

    /** The referenced row of a basedata field, or null. */
    public DynamicObject getDynamicObject(String prop) {
        Object value = get(prop);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The rows of an entry or multi-basedata field; an empty collection when there are none. */
    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object value = get(prop);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value
            : new DynamicObjectCollection();
    }

    private IDataEntityProperty property(String prop) {
        return type.getProperties().get(prop);
    }

    private static String stem(String prop) {
        return prop.substring(0, prop.length() - ID_SUFFIX.length());
    }

    private static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return value == null || value.toString().isEmpty() ? 0L : new BigDecimal(value.toString()).longValue();
    }
}
