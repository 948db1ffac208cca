// Stand-in for the platform's DynamicObjectCollection: the rows of one entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final MainEntityType type;

    public DynamicObjectCollection(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getType() {
        return type;
    }

    /** Adds a new empty row and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
