/*
 * Stand-in for the platform's collection of data objects: the rows of an entry (a plain list)
 * knowing the type of its rows and the object that owns it.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final IDataEntityType itemType;
    private transient Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(IDataEntityType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    /** Adds and returns a new row of the item type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        row.setParent(parent);
        add(row);
        return row;
    }

    public IDataEntityType getItemType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }
}
