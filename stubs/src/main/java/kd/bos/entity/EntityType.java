/*
 * Stand-in for the host platform's entity type, written from its callers in this project: the
 * type of an entity's header rows (MainEntityType) or of one of its entries' rows.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }
}
