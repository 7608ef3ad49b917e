// Stand-in for the BI engine's recall domain over ABI subjects: the subject's tables and columns,
// distinct field values and read-only SQL, all on this database.
package com.kingdee.abi.ai.recall.domain;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.kingdee.abi.ai.recall.dao.MetadataDao;
import com.kingdee.abi.ai.recall.domain.support.DirectSqlDataTableEngineExecutor;
import com.kingdee.abi.ai.recall.domain.support.DirectSqlValidationException;
import com.kingdee.abi.ai.recall.param.GetDatasetInfoParam;
import com.kingdee.abi.ai.recall.param.RecallFilterValuesParam;
import com.kingdee.abi.ai.recall.param.SqlExecuteParam;
import com.kingdee.abi.api.openapi.ai.response.recall.DatasetInfoResponse;
import com.kingdee.abi.api.openapi.ai.response.recall.FilterValuesResponse;
import com.kingdee.abi.api.openapi.ai.response.recall.SqlExecuteResponse;
import com.kingdee.abi.api.openapi.ai.response.sql.DirectSqlQueryResult;
import com.kingdee.abi.common.dao.IDBExecutor;

class SubjectRecallDomain implements RecallDomain {

    private final IDBExecutor db;
    private final MetadataDao dao;

    SubjectRecallDomain(IDBExecutor db) {
        this.db = db;
        this.dao = new MetadataDao(db);
    }

    @Override
    public DatasetInfoResponse getDatasetInfo(GetDatasetInfoParam param) throws SQLException {
        DatasetInfoResponse response = new DatasetInfoResponse();
        response.subjectId = param.subjectId;
        response.tables = new ArrayList<>();
        for (Map<String, String> table : dao.listTables(param.subjectId)) {
            String name = table.get("tableName");
            if (param.tablePaths != null && !param.tablePaths.isEmpty() && !param.tablePaths.contains(name)) {
                continue;
            }
            List<Map<String, Object>> fields = new ArrayList<>();
            for (Map.Entry<String, String> column : dao.listColumns(name).entrySet()) {
                if (param.fieldPaths == null || param.fieldPaths.isEmpty() || param.fieldPaths.contains(name + "." + column.getKey())) {
                    Map<String, Object> field = new LinkedHashMap<>();
                    field.put("fieldName", column.getKey());
                    field.put("dataType", column.getValue());
                    fields.add(field);
                }
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("tableName", name);
            item.put("fields", fields);
            response.tables.add(item);
        }
        return response;
    }

    @Override
    public List<FilterValuesResponse> recallFilterValues(List<RecallFilterValuesParam> params) {
        List<FilterValuesResponse> responses = new ArrayList<>();
        try {
            for (RecallFilterValuesParam param : params) {
                if (dao.findTableConfig(param.subjectId, param.tableName, null) == null
                        || !dao.listColumns(param.tableName).containsKey(String.valueOf(param.field).toLowerCase())) {
                    throw new IllegalArgumentException("No field " + param.tableName + "." + param.field + " in subject " + param.subjectId);
                }
                String column = "\"" + param.field.toLowerCase() + "\"";
                FilterValuesResponse response = new FilterValuesResponse();
                response.tableName = param.tableName;
                response.field = param.field;
                response.query = param.query;
                response.values = db.query("SELECT DISTINCT " + column + " FROM \"" + param.tableName + "\" WHERE LOWER(CAST("
                        + column + " AS VARCHAR)) LIKE ? ORDER BY 1 LIMIT ?", new Object[]{
                        "%" + (param.query == null ? "" : param.query.toLowerCase()) + "%", param.topK == null ? 10 : param.topK}, rs -> {
                            List<Object> values = new ArrayList<>();
                            while (rs.next()) {
                                values.add(rs.getObject(1));
                            }
                            return values;
                        });
                responses.add(response);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return responses;
    }

    /** Only a SELECT (or WITH) statement is run. */
    @Override
    public SqlExecuteResponse sqlExecute(SqlExecuteParam param) throws SQLException {
        String sql = param.sql == null ? "" : param.sql.trim();
        if (!sql.matches("(?is)(select|with)\\b.*")) {
            throw new DirectSqlValidationException("Only SELECT statements can be executed");
        }
        DirectSqlQueryResult result = DirectSqlDataTableEngineExecutor.query(db, param.subjectId, sql, param.params);
        DirectSqlDataTableEngineExecutor.convertTemporalToDate(result);
        return new SqlExecuteResponse(result.getRowCount(), result.getRows());
    }
}
