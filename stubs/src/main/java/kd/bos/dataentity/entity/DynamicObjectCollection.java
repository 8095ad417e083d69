// Stand-in for the Kingdee Cosmic platform: the rows of an entry (or a query's result).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType itemType;
    private final DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject getParent() {
        return parent;
    }
}
