// Stand-in for the host platform's administrative-division property: a division id of the
// bd_admindivision entity.
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {

    public AdminDivisionProp(String name, String displayName, int dbType) {
        super(name, displayName, dbType, false);
    }
}
