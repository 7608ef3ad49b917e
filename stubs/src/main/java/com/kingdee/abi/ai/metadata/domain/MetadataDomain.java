// Stand-in for the BI engine's metadata domain: a subject (t_abi_subject) and its tables, their
// columns read from the database and the fields' AI configuration.
package com.kingdee.abi.ai.metadata.domain;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.kingdee.abi.ai.config.domain.AiTableConfigDomain;
import com.kingdee.abi.ai.config.model.vo.BaseFieldConfigVO;
import com.kingdee.abi.ai.config.model.vo.TableConfigVO;
import com.kingdee.abi.ai.metadata.exception.MetadataException;
import com.kingdee.abi.ai.recall.dao.MetadataDao;
import com.kingdee.abi.ai.recall.domain.support.DirectSqlDataTableEngineExecutor;
import com.kingdee.abi.api.openapi.ai.response.metadata.SubjectSchemaOverviewResponse;
import com.kingdee.abi.api.openapi.ai.response.metadata.TableSchemaDetailsResponse;
import com.kingdee.abi.common.dao.IDBExecutor;

public class MetadataDomain {

    private final IDBExecutor db;
    private final MetadataDao dao;

    MetadataDomain(IDBExecutor db) {
        this.db = db;
        this.dao = new MetadataDao(db);
    }

    public SubjectSchemaOverviewResponse getSubjectSchemaOverview(String subjectId) throws SQLException {
        SubjectSchemaOverviewResponse response = new SubjectSchemaOverviewResponse();
        String[] subject = db.query("SELECT fname, fdescription FROM t_abi_subject WHERE fid = ?", new Object[]{subjectId},
                rs -> rs.next() ? new String[]{rs.getString(1), rs.getString(2)} : null);
        if (subject == null) {
            throw new MetadataException(MetadataException.Error.SUBJECT_NOT_FOUND, subjectId);
        }
        response.subjectId = subjectId;
        response.subjectName = subject[0];
        response.subjectDescription = subject[1];
        response.tables = new ArrayList<>();
        for (Map<String, String> table : dao.listTables(subjectId)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("tableName", table.get("tableName"));
            item.put("fields", new ArrayList<>(dao.listColumns(table.get("tableName")).keySet()));
            response.tables.add(item);
        }
        return response;
    }

    /** Options: {@code sampleRows}, the number of rows of each table to add (none by default). */
    public TableSchemaDetailsResponse getTableSchemaDetails(String subjectId, List<String> tableNames,
                                                            Map<String, Object> options) throws SQLException {
        if (tableNames == null || tableNames.isEmpty()) {
            throw new MetadataException(MetadataException.Error.INVALID_PARAMETER, "tables");
        }
        Object sample = options == null ? null : options.get("sampleRows");
        int sampleRows = sample == null ? 0 : Integer.parseInt(String.valueOf(sample));
        TableSchemaDetailsResponse response = new TableSchemaDetailsResponse();
        response.subjectId = subjectId;
        response.tables = new ArrayList<>();
        for (String name : tableNames) {
            Map<String, String> table = dao.findTableConfig(subjectId, name, null);
            if (table == null) {
                throw new MetadataException(MetadataException.Error.TABLE_NOT_FOUND, name);
            }
            Map<String, BaseFieldConfigVO> configs = new HashMap<>();
            for (TableConfigVO config : AiTableConfigDomain.getInstance(db).findBySubjectConfigIdAndTableId(subjectId, table.get("tableId"))) {
                for (BaseFieldConfigVO field : config.getFields() == null ? new ArrayList<BaseFieldConfigVO>() : config.getFields()) {
                    configs.put(field.getFieldId(), field);
                }
            }
            List<Map<String, Object>> fields = new ArrayList<>();
            for (Map.Entry<String, String> column : dao.listColumns(name).entrySet()) {
                BaseFieldConfigVO config = configs.get(column.getKey());
                Map<String, Object> field = new LinkedHashMap<>();
                field.put("fieldName", column.getKey());
                field.put("dataType", column.getValue());
                field.put("bizSemantic", config == null ? null : config.getBizSemantic());
                field.put("synonyms", config == null ? null : config.getSynonyms());
                fields.add(field);
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("tableName", name);
            item.put("tableId", table.get("tableId"));
            item.put("fields", fields);
            if (sampleRows > 0) {
                item.put("sampleRows", DirectSqlDataTableEngineExecutor.query(db, subjectId,
                        "SELECT * FROM \"" + name.replace("\"", "\"\"") + "\" LIMIT " + sampleRows).getRows());
            }
            response.tables.add(item);
        }
        return response;
    }
}
