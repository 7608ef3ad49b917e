// Stand-in for the host platform's base-data field property: a column referring to the primary key
// of another entity (a foreign key in the database).
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String displayName, int dbType, String baseEntityId) {
        super(name, displayName, dbType, false);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
