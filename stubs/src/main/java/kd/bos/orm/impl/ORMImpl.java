// Stand-in for the host platform's ORM implementation. An entity is a table (see
// EntityMetadataCache); a field is "column", "entry.column" (joins the entry's table to its
// parent's), or "column.property" of a base-data column (joins the referred table). Queries run
// on the H2 database and are read into an in-memory DataSet whose field names are the fields.
package kd.bos.orm.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public class ORMImpl implements ORM {

    private final Optimization optimization = new Optimization();

    @Override
    public Optimization optimization() {
        return optimization;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        Query query = new Query(entityName);
        List<String> fields = fields(selectFields);
        StringBuilder select = new StringBuilder();
        for (String field : fields) {
            select.append(select.length() > 0 ? ", " : "").append(query.column(field)).append(" AS \"").append(field)
                    .append('"');
        }
        if (fields.isEmpty()) {
            select.append("t0.*");
        }
        String where = query.where(filters);
        StringBuilder order = new StringBuilder();
        for (String orderBy : fields(orderBys)) {
            String[] parts = orderBy.split("\\s+");
            order.append(order.length() > 0 ? ", " : " ORDER BY ").append(query.column(parts[0]))
                    .append(parts.length > 1 ? " " + parts[1] : "");
        }
        String sql = "SELECT " + select + " FROM " + query.from + where + order + (top > 0 ? " LIMIT ?" : "");
        if (top > 0) {
            query.params.add(top);
        }
        try (Connection connection = DB.getConnection();
             PreparedStatement statement = DB.prepare(connection, sql, query.params.toArray());
             ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(names, rows);
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top, WithEntityEntryDistinctable distinctable) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
    }

    @Override
    public int getMaxQueryJoinTableCount(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        Query query = new Query(entityName);
        for (String field : fields(selectFields + "," + (orderBys == null ? "" : orderBys))) {
            query.column(field.split("\\s+")[0]);
        }
        query.where(filters);
        return 1 + query.joins.size();
    }

    @Override
    public long count(String algoKey, String entityName, String fields, QFilter[] filters) {
        Query query = new Query(entityName);
        for (String field : fields(fields)) {
            query.column(field);
        }
        String sql = "SELECT COUNT(*) FROM " + query.from + query.where(filters);
        return DB.query(null, sql, query.params.toArray(), rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    private static List<String> fields(String text) {
        List<String> fields = new ArrayList<>();
        for (String field : text == null ? new String[0] : text.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields;
    }

    private static final class Query {

        private final MainEntityType type;
        private final StringBuilder from;
        private final Map<String, String> joins = new LinkedHashMap<>();
        private final List<Object> params = new ArrayList<>();

        Query(String entityName) {
            type = EntityMetadataCache.getDataEntityType(entityName);
            if (type == null) {
                throw new KDException("entity not found: " + entityName, null);
            }
            from = new StringBuilder(type.getName() + " t0");
        }

        String column(String field) {
            String[] parts = field.split("\\.");
            EntityType entity = type;
            String alias = "t0";
            int i = 0;
            if (parts.length > 1 && parts[0].equals(type.getName())) {
                i = 1;
            } else if (parts.length > 1 && type.getAllEntities().containsKey(parts[0])) {
                entity = type.getAllEntities().get(parts[0]);
                alias = joinEntry(entity);
                i = 1;
            }
            if (i == parts.length - 1) {
                if (!entity.getProperties().containsKey(parts[i]) && !parts[i].equals(entity.getParentFkColumn())) {
                    throw new KDException("field not found: " + field, null);
                }
                return alias + ".\"" + parts[i].toLowerCase() + "\"";
            }
            IDataEntityProperty prop = entity.getProperties().get(parts[i]);
            if (!(prop instanceof BasedataProp) || parts.length > i + 2) {
                throw new KDException("field not found: " + field, null);
            }
            MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
            String key = alias + "." + parts[i];
            if (parts[i + 1].equals(ref.getPrimaryKey()) || "id".equals(parts[i + 1])) {
                return key;
            }
            return join(key, ref.getName(), ref.getPrimaryKey(), key) + "." + parts[i + 1];
        }

        private String joinEntry(EntityType entry) {
            String parentKey = entry.getParentKey();
            EntityType parent = type.getAllEntities().get(parentKey);
            String parentAlias = parent == type ? "t0" : joinEntry(parent);
            return join(entry.getName(), entry.getName(), entry.getParentFkColumn(),
                    parentAlias + "." + parent.getPrimaryKey());
        }

        private String join(String key, String table, String column, String target) {
            String alias = joins.get(key);
            if (alias == null) {
                alias = "t" + (joins.size() + 1);
                joins.put(key, alias);
                from.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias)
                        .append('.').append(column).append(" = ").append(target);
            }
            return alias;
        }

        String where(QFilter[] filters) {
            StringBuilder where = new StringBuilder();
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null) {
                    where.append(where.length() > 0 ? " AND " : " WHERE ").append(filter(filter));
                }
            }
            return where.toString();
        }

        private String filter(QFilter filter) {
            String column = column(filter.getProperty());
            String cp = filter.getCP().trim().toLowerCase();
            Object value = filter.getValue();
            StringBuilder sql = new StringBuilder("(");
            if (cp.equals("in") || cp.equals("not in")) {
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
                if (values.isEmpty()) {
                    sql.append(cp.equals("in") ? "1 = 0" : "1 = 1");
                } else {
                    sql.append(column).append(' ').append(cp).append(" (");
                    String separator = "";
                    for (Object item : values) {
                        sql.append(separator).append('?');
                        separator = ", ";
                        params.add(item);
                    }
                    sql.append(')');
                }
            } else if (cp.startsWith("is")) {
                sql.append(column).append(' ').append(cp);
            } else {
                sql.append(column).append(' ').append(cp).append(" ?");
                params.add(value);
            }
            sql.append(')');
            // nested filters apply in order: a.and(b).or(c) is ((a AND b) OR c)
            for (QFilter.QFilterNest nest : filter.getNests(false)) {
                sql.insert(0, '(').append(' ').append(nest.getOp()).append(' ').append(filter(nest.getFilter())).append(')');
            }
            return sql.toString();
        }
    }
}
