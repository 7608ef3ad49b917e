// Stand-in for the BI engine's metadata migration: a subject's AI table configuration rows
// (t_abi_ai_table_config) exported as JSON by table name, and imported under the same-named
// tables of a target subject (t_abi_subject_table).
package com.kingdee.abi.ai.metadata.domain;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.util.JsonUtil;

public class MetadataMigrationDomain {

    private final IDBExecutor db;

    public MetadataMigrationDomain(IDBExecutor db, ITransactionManagement tx) {
        this.db = db;
    }

    public String exportConfigJson(String subjectId) throws SQLException {
        List<Map<String, Object>> tables = db.query("SELECT t.fname, c.fconfig FROM t_abi_ai_table_config c "
                + "JOIN t_abi_subject_table t ON t.fsubjectid = c.fsubjectid AND t.ftableid = c.ftableid "
                + "WHERE c.fsubjectid = ? ORDER BY t.fname", new Object[]{subjectId}, rs -> {
                    List<Map<String, Object>> list = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> table = new LinkedHashMap<>();
                        table.put("tableName", rs.getString(1));
                        table.put("config", JsonUtil.decodeFromString(rs.getString(2), Object.class));
                        list.add(table);
                    }
                    return list;
                });
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("subjectId", subjectId);
        doc.put("tables", tables);
        return JsonUtil.encodeToString(doc);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> importConfigJson(String targetSubjectId, String configJson) throws SQLException {
        Map<String, Object> doc = JsonUtil.decodeFromString(configJson, Map.class);
        List<Map<String, Object>> tables = (List<Map<String, Object>>) doc.get("tables");
        List<String> imported = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (Map<String, Object> table : tables == null ? new ArrayList<Map<String, Object>>() : tables) {
            String name = (String) table.get("tableName");
            String tableId = db.query("SELECT ftableid FROM t_abi_subject_table WHERE fsubjectid = ? AND fname = ?",
                    new Object[]{targetSubjectId, name}, rs -> rs.next() ? rs.getString(1) : null);
            if (tableId == null) {
                skipped.add(name);
                continue;
            }
            db.execute("DELETE FROM t_abi_ai_table_config WHERE fsubjectid = ? AND ftableid = ?",
                    new Object[]{targetSubjectId, tableId});
            db.execute("INSERT INTO t_abi_ai_table_config (fsubjectid, ftableid, fconfig) VALUES (?, ?, ?)",
                    new Object[]{targetSubjectId, tableId, JsonUtil.encodeToString(table.get("config"))});
            imported.add(name);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("targetSubjectId", targetSubjectId);
        result.put("importedTables", imported);
        result.put("skippedTables", skipped);
        return result;
    }
}
