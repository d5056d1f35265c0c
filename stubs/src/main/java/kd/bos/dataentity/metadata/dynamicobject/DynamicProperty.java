/*
 * Stand-in for the host platform's field property, written from its callers in this project. The
 * type is the one the entity's metadata file gives: text, combo, integer, long, decimal, boolean,
 * date, basedata, mulbasedata, entry, itemclasstype or itemclass.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private final String type;

    private final LocaleString displayName;

    public DynamicProperty(String name, String type, String displayName) {
        this.name = name;
        this.type = type;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }
}
