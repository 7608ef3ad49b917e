// Stand-in for the host platform's DynamicObjectCollection: rows of one entity type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient Object dynamicObjectType;
    private final transient Object parent;

    public DynamicObjectCollection(Object dynamicObjectType, Object parent, List<DynamicObject> rows) {
        super(rows);
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    /** The entity type of the rows. */
    public Object getDynamicObjectType() {
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }
}
