// Stand-in for the host platform's flex field property: a column holding a JSON object of the
// values of its flex children (the flex properties of t_bas_flexproperty).
package kd.bos.entity.property;

public class FlexProp extends FieldProp {

    public FlexProp(String name, String displayName, int dbType) {
        super(name, displayName, dbType, false);
    }
}
