/*
 * Stand-in for the host platform's basedata (reference) field, written from its callers in this
 * project: its value is a row of another entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String displayName, String baseEntityId) {
        this(name, "basedata", displayName, baseEntityId);
    }

    protected BasedataProp(String name, String type, String displayName, String baseEntityId) {
        super(name, type, displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
