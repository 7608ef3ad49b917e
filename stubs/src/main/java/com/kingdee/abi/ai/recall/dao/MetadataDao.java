// Stand-in for the BI engine's metadata DAO: a subject's tables (t_abi_subject_table, each naming
// the table of this database that holds its rows) and their columns.
package com.kingdee.abi.ai.recall.dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.kingdee.abi.common.dao.IDBExecutor;

public class MetadataDao {

    private final IDBExecutor db;

    public MetadataDao(IDBExecutor db) {
        this.db = db;
    }

    /** {tableId, tableName} of the subject's table of that name, or null. */
    public Map<String, String> findTableConfig(String subjectId, String tableName, String tableId) throws SQLException {
        return db.query("SELECT ftableid, fname FROM t_abi_subject_table WHERE fsubjectid = ? AND fname = ?"
                + (tableId == null ? "" : " AND ftableid = ?"), tableId == null ? new Object[]{subjectId, tableName}
                : new Object[]{subjectId, tableName, tableId}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    Map<String, String> table = new HashMap<>();
                    table.put("tableId", rs.getString(1));
                    table.put("tableName", rs.getString(2));
                    return table;
                });
    }

    /** The subject's tables in name order, each {tableId, tableName}. */
    public List<Map<String, String>> listTables(String subjectId) throws SQLException {
        return db.query("SELECT ftableid, fname FROM t_abi_subject_table WHERE fsubjectid = ? ORDER BY fname",
                new Object[]{subjectId}, rs -> {
                    List<Map<String, String>> list = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, String> table = new HashMap<>();
                        table.put("tableId", rs.getString(1));
                        table.put("tableName", rs.getString(2));
                        list.add(table);
                    }
                    return list;
                });
    }

    /** The columns of a table of this database, name to SQL type, in their order. */
    public Map<String, String> listColumns(String tableName) throws SQLException {
        return db.query("SELECT column_name, data_type FROM information_schema.columns WHERE LOWER(table_name) = LOWER(?) "
                + "AND LOWER(table_schema) = 'public' ORDER BY ordinal_position", new Object[]{tableName}, rs -> {
                    Map<String, String> columns = new LinkedHashMap<>();
                    while (rs.next()) {
                        columns.put(rs.getString(1).toLowerCase(), rs.getString(2));
                    }
                    return columns;
                });
    }
}
