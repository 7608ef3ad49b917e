// Stand-in for the host platform's algo DataSet: rows with named fields, read one by one, that
// can be joined with another data set on a field.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates an in-memory row list; close only moves the cursor to the end. finish, which needs on
 * and select first, pairs every left row with each right row whose key has the same string form; a
 * null left key never matches, unmatched sides get nulls, and full-join right-only rows copy their
 * key into the left key column.
 */
public class DataSet implements Iterator<Row> {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.rowMeta = new RowMeta(fieldNames);
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rowMeta, rows.get(cursor++));
    }

    public void close() {
        cursor = rows.size();
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet fullJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    List<Object[]> rows() {
        return rows;
    }

    /** A join being built: on(left field, right field), select(left fields, right fields), finish(). */
    public static class JoinDataSet {

        private final DataSet left;
        private final DataSet right;
        private final boolean full;
        private String leftKey;
        private String rightKey;
        private String[] leftFields;
        private String[] rightFields;

        JoinDataSet(DataSet left, DataSet right, boolean full) {
            this.left = left;
            this.right = right;
            this.full = full;
        }

        public JoinDataSet on(String leftKey, String rightKey) {
            this.leftKey = leftKey;
            this.rightKey = rightKey;
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            String[] names = Arrays.copyOf(leftFields, leftFields.length + rightFields.length);
            System.arraycopy(rightFields, 0, names, leftFields.length, rightFields.length);
            int lk = left.rowMeta.indexOf(leftKey);
            int rk = right.rowMeta.indexOf(rightKey);
            List<Object[]> result = new ArrayList<>();
            List<Object[]> matchedRight = new ArrayList<>();
            for (Object[] l : left.rows()) {
                boolean matched = false;
                for (Object[] r : right.rows()) {
                    if (l[lk] != null && String.valueOf(l[lk]).equals(String.valueOf(r[rk]))) {
                        result.add(row(l, r));
                        matchedRight.add(r);
                        matched = true;
                    }
                }
                if (!matched) {
                    result.add(row(l, null));
                }
            }
            for (Object[] r : right.rows()) {
                if (full && !matchedRight.contains(r)) {
                    Object[] row = row(null, r);
                    int li = Arrays.asList(leftFields).indexOf(leftKey);
                    if (li >= 0) {
                        row[li] = r[rk];
                    }
                    result.add(row);
                }
            }
            return new DataSet(names, result);
        }

        private Object[] row(Object[] l, Object[] r) {
            Object[] row = new Object[leftFields.length + rightFields.length];
            for (int i = 0; i < leftFields.length; i++) {
                row[i] = l == null ? null : l[left.rowMeta.indexOf(leftFields[i])];
            }
            for (int i = 0; i < rightFields.length; i++) {
                row[leftFields.length + i] = r == null ? null : r[right.rowMeta.indexOf(rightFields[i])];
            }
            return row;
        }
    }
}
