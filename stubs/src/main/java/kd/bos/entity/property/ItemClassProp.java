/*
 * Stand-in for the host platform's reference field whose entity is named by another field of the
 * same row (an item class type field), written from its callers in this project.
 */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private final String typePropName;

    public ItemClassProp(String name, String displayName, String typePropName) {
        super(name, "itemclass", displayName, null);
        this.typePropName = typePropName;
    }

    /** The field of the same row that holds the referenced entity's number. */
    public String getTypePropName() {
        return typePropName;
    }
}
