// Stand-in for the host platform's query filter: "property operator value", with nested filters
// joined by AND or OR. The ORM stand-in turns it into SQL.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The recursive flag is ignored in this stub: only this filter's own nests come back, never
     * those of filters nested inside them, unlike the platform, where true also gathers the nested
     * filters' nests.
     */
    public List<QFilterNest> getNests(boolean recursive) {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp);
        if (value != null) {
            sb.append(value instanceof String ? " '" + value + "'" : " " + value);
        }
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest {

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
