/*
 * Stand-in for the host platform's multi-basedata field, written from its callers in this project:
 * its value is a collection of rows, each pointing at a row of another entity through "fbasedataid".
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private final String baseEntityId;

    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String displayName, String baseEntityId) {
        super(name, "mulbasedata", displayName);
        this.baseEntityId = baseEntityId;
        this.itemType = new DynamicObjectType(name);
        itemType.getProperties().add(new BasedataProp("fbasedataid", null, baseEntityId));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The type of the collection's rows. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
