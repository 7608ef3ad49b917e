// Stand-in for the host platform's combo (drop-down) field property: value to label.
package kd.bos.entity.property;

import java.util.Map;

public class ComboProp extends FieldProp {

    private final Map<String, String> items;

    public ComboProp(String name, String displayName, int dbType, Map<String, String> items) {
        super(name, displayName, dbType, false);
        this.items = items;
    }

    public Map<String, String> getItems() {
        return items;
    }
}
