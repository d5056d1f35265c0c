/*
 * Stand-in for the host platform's collection of data rows, written from its callers in this
 * project: entry rows, multi-basedata rows or query results, with the type of their rows.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType rowType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    /** The type of the rows. */
    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }
}
