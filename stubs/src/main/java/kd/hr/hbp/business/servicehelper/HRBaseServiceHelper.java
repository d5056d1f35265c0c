/*
 * Stand-in for the HR base module's data helper of one entity, written from its callers in this
 * project; it reads and writes the stand-in store and gives whole rows of the entity (references as
 * rows, entries and multi-basedata values as collections) whatever the select string.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** Stores new rows and the changes of stored ones. */
    public void save(DynamicObject[] objects) {
        DB.save(objects);
    }

    public DynamicObject[] load(String selectProperties, QFilter[] filters) {
        return DB.query(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    /** The first row passing the filters, or null. */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }
}
