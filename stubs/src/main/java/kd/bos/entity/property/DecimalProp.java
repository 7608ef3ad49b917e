// Stand-in for the host platform's decimal field property, with its precision and scale.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    private final int precision;
    private final int scale;

    public DecimalProp(String name, String displayName, int dbType, int precision, int scale) {
        super(name, displayName, dbType, false);
        this.precision = precision;
        this.scale = scale;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }
}
