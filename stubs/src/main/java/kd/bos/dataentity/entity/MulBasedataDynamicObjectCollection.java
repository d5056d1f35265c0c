/*
 * Stand-in for the host platform's multi-basedata value, written from its callers in this project:
 * rows carrying "fbasedataid" (the referenced row) and "fbasedataid_id" (its id).
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType) {
        super(rowType);
    }
}
