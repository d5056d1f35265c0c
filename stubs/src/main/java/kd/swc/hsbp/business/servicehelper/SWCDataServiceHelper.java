/*
 * Stand-in for the salary base module's data helper of one entity, written from its callers in
 * this project; it reads and writes the stand-in store. load/query/loadOne/queryOne and
 * loadDynamicObjectArray give whole rows of the entity (references as rows, entries as collections,
 * marked as stored) whatever the select string; queryOriginal* give flat rows keyed by the select
 * strings: a basedata field as its id, dotted keys as written, and one row per entry row when a key
 * goes into an entry. Order strings are "field" or "field desc", comma-separated.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    private MainEntityType type() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters,
        String orderBy) {
        List<String> keys = new ArrayList<>();
        for (String key : selectProperties.split(",")) {
            if (!key.trim().isEmpty()) {
                keys.add(key.trim());
            }
        }
        String entry = null;
        for (String key : keys) {
            int dot = key.indexOf('.');
            if (dot > 0 && type().getProperty(key.substring(0, dot)) instanceof EntryProp) {
                entry = key.substring(0, dot);
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject row : load(selectProperties, filters, orderBy)) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null)
                : row.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null)
                : entryRows) {
                DynamicObject flat = new DynamicObject(rowType);
                for (String key : keys) {
                    Object value = entry != null && key.startsWith(entry + ".")
                        ? (entryRow == null ? null : entryRow.get(key.substring(entry.length() + 1))) : row.get(key);
                    flat.set(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(flat);
            }
        }
        return result;
    }

    public DynamicObject[] load(String selectProperties, QFilter[] filters) {
        return load(selectProperties, filters, null);
    }

    /**
     * Every row comes back whole here, because the select string is never passed to the store. The
     * platform's business-data load returns only the fields it selects.
     */
    public DynamicObject[] load(String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = DB.query(type(), filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Arrays.sort(rows, order(orderBy));
        }
        return rows;
    }

    /** The first row passing the filters, or null. */
    public DynamicObject loadOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return load(null, filters);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return load(selectProperties, filters);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return load(null, filters);
    }

    public DynamicObject[] query(Object[] pks) {
        return DB.load(type(), Arrays.asList(pks));
    }

    /** The row with this primary key, or null. */
    public DynamicObject queryOne(String selectProperties, Object pk) {
        DynamicObject[] rows = DB.load(type(), Collections.singletonList(pk));
        return rows.length == 0 ? null : rows[0];
    }

    public int count(QFilter[] filters) {
        return DB.query(type(), filters).length;
    }

    public boolean isExists(QFilter[] filters) {
        return count(filters) > 0;
    }

    /** Stores new rows and the changes of stored ones. */
    public void save(DynamicObject[] objects) {
        DB.save(objects);
    }

    public void update(DynamicObject[] objects) {
        DB.save(objects);
    }

    public void updateOne(DynamicObject object) {
        DB.save(new DynamicObject[] {object});
    }

    public void deleteByFilter(QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : DB.query(type(), filters)) {
            pks.add(row.getPkValue());
        }
        DB.delete(type(), pks);
    }

    /** A new empty row of the entity. */
    public DynamicObject generateEmptyDynamicObject() {
        return (DynamicObject) type().createInstance();
    }

    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(row -> sortValue(row, words[0]),
                Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1])
                ? byField.reversed() : byField);
        }
        return comparator;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortValue(DynamicObject row, String field) {
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Comparable ? (Comparable) value : null;
    }
}
