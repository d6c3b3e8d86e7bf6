// Stand-in for the host platform's collection of records (kd.bos.dataentity.entity): list + item type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType itemType;

    /**
     * This stub ignores parent; the platform's collection keeps it as its owner.
     */
    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType != null ? itemType : new DynamicObjectType("row"));
        add(row);
        if (itemType != null && itemType.getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }
}
