// Stand-in for the host platform's row meta: the field names of a DataSet.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    public String getFieldName(int index) {
        return fieldNames[index];
    }

    public int indexOf(String name) {
        return Arrays.asList(fieldNames).indexOf(name);
    }
}
