/*
 * Stand-in for the host platform's item class type field, written from its callers in this
 * project: a drop-down whose item values are entity numbers.
 */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ItemClassTypeProp extends ComboProp {

    public ItemClassTypeProp(String name, String displayName, List<ValueMapItem> comboItems) {
        super(name, "itemclasstype", displayName, comboItems);
    }
}
