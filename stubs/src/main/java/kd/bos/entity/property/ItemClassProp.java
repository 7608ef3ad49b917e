// Stand-in for the host platform's item-class property: a value id whose entity is named by the
// value of another column of the row (the type property).
package kd.bos.entity.property;

public class ItemClassProp extends FieldProp {

    private final String typePropName;

    public ItemClassProp(String name, String displayName, int dbType, String typePropName) {
        super(name, displayName, dbType, false);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
