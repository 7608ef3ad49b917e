// Stand-in for the host platform's entity metadata cache. An entity is a table of the H2 database:
// its columns are the fields, its primary key the pk, its comment the display name. A column's
// comment is "display name" or "display name#kind[:argument]" with kind combo/mulcombo
// (argument "A=label,B=label"), itemclass (argument: the type column), admindivision, bizentity or
// flex (a JSON object of flex child values).
// A column with a foreign key to another table is a base-data field; a table named
// "<entity>_<suffix>" whose foreign key refers to the entity is one of its entries.
package kd.bos.entity;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BizEntityNameProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDException;

/**
 * Each call rebuilds the entity type from the H2 database catalog and keeps nothing between calls,
 * whereas the platform's metadata cache serves entity types from a cache.
 */
public final class EntityMetadataCache {

    private static final String SCHEMA = "public";

    private EntityMetadataCache() {
    }

    /** The entity's type, or null when there is no such table. */
    public static MainEntityType getDataEntityType(String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        String table = number.toLowerCase(Locale.ROOT);
        try (Connection connection = DB.getConnection()) {
            DatabaseMetaData md = connection.getMetaData();
            String remarks = tableRemarks(md, table);
            if (remarks == null) {
                return null;
            }
            Map<String, String> refs = importedKeys(md, table);
            MainEntityType type = hasColumn(md, table, "name") ? new BasedataEntityType(table, remarks)
                    : new MainEntityType(table, remarks);
            readColumns(md, type, refs, null);
            readEntries(md, type, type);
            return type;
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    private static void readEntries(DatabaseMetaData md, MainEntityType main, EntityType parent) throws SQLException {
        Map<String, String> children = new LinkedHashMap<>();
        try (ResultSet rs = md.getExportedKeys(null, SCHEMA, parent.getName())) {
            while (rs.next()) {
                String child = rs.getString("FKTABLE_NAME");
                if (child.startsWith(parent.getName() + "_") && !main.getAllEntities().containsKey(child)) {
                    children.put(child, rs.getString("FKCOLUMN_NAME"));
                }
            }
        }
        for (Map.Entry<String, String> child : children.entrySet()) {
            EntityType entry = new EntityType(child.getKey(), tableRemarks(md, child.getKey()));
            entry.setParent(parent.getName(), child.getValue());
            readColumns(md, entry, importedKeys(md, child.getKey()), child.getValue());
            main.getAllEntities().put(entry.getName(), entry);
            readEntries(md, main, entry);
        }
    }

    private static String tableRemarks(DatabaseMetaData md, String table) throws SQLException {
        try (ResultSet rs = md.getTables(null, SCHEMA, table, null)) {
            if (!rs.next()) {
                return null;
            }
            String remarks = rs.getString("REMARKS");
            return remarks == null || remarks.isEmpty() ? table : remarks;
        }
    }

    private static boolean hasColumn(DatabaseMetaData md, String table, String column) throws SQLException {
        try (ResultSet rs = md.getColumns(null, SCHEMA, table, column)) {
            return rs.next();
        }
    }

    private static Map<String, String> importedKeys(DatabaseMetaData md, String table) throws SQLException {
        Map<String, String> refs = new HashMap<>();
        try (ResultSet rs = md.getImportedKeys(null, SCHEMA, table)) {
            while (rs.next()) {
                refs.put(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"));
            }
        }
        return refs;
    }

    private static void readColumns(DatabaseMetaData md, EntityType type, Map<String, String> refs, String skip)
            throws SQLException {
        Set<String> pks = new HashSet<>();
        try (ResultSet rs = md.getPrimaryKeys(null, SCHEMA, type.getName())) {
            while (rs.next()) {
                pks.add(rs.getString("COLUMN_NAME"));
                type.setPrimaryKey(rs.getString("COLUMN_NAME"));
            }
        }
        try (ResultSet rs = md.getColumns(null, SCHEMA, type.getName(), null)) {
            while (rs.next()) {
                String name = rs.getString("COLUMN_NAME");
                if (name.equals(skip)) {
                    continue;
                }
                int dbType = rs.getInt("DATA_TYPE");
                String remarks = rs.getString("REMARKS");
                String display = remarks == null || remarks.isEmpty() ? name : remarks;
                String kind = "";
                String arg = "";
                int hash = display.indexOf('#');
                if (hash >= 0) {
                    kind = display.substring(hash + 1);
                    display = display.substring(0, hash);
                    int colon = kind.indexOf(':');
                    if (colon >= 0) {
                        arg = kind.substring(colon + 1);
                        kind = kind.substring(0, colon);
                    }
                }
                FieldProp prop;
                if (refs.containsKey(name)) {
                    prop = new BasedataProp(name, display, dbType, refs.get(name));
                } else if ("combo".equals(kind) || "mulcombo".equals(kind)) {
                    Map<String, String> items = new LinkedHashMap<>();
                    for (String item : arg.split(",")) {
                        int eq = item.indexOf('=');
                        if (eq > 0) {
                            items.put(item.substring(0, eq), item.substring(eq + 1));
                        }
                    }
                    prop = "combo".equals(kind) ? new ComboProp(name, display, dbType, items)
                            : new MulComboProp(name, display, dbType, items);
                } else if ("itemclass".equals(kind)) {
                    prop = new ItemClassProp(name, display, dbType, arg);
                } else if ("admindivision".equals(kind)) {
                    prop = new AdminDivisionProp(name, display, dbType);
                } else if ("bizentity".equals(kind)) {
                    prop = new BizEntityNameProp(name, display, dbType);
                } else if ("flex".equals(kind)) {
                    prop = new FlexProp(name, display, dbType);
                } else if (dbType == Types.DECIMAL || dbType == Types.NUMERIC) {
                    prop = new DecimalProp(name, display, dbType, rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"));
                } else {
                    prop = new FieldProp(name, display, dbType, pks.contains(name));
                }
                type.getProperties().put(name, prop);
            }
        }
    }
}
