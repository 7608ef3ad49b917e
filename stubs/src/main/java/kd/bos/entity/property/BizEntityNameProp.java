// Stand-in for the host platform's business-entity property: a value that is an entity number.
package kd.bos.entity.property;

public class BizEntityNameProp extends FieldProp {

    public BizEntityNameProp(String name, String displayName, int dbType) {
        super(name, displayName, dbType, false);
    }
}
