// Stand-in for the host platform's algo Row: one row of a DataSet.
package kd.bos.algo;

public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        int index = rowMeta.indexOf(name);
        return index < 0 ? null : values[index];
    }
}
