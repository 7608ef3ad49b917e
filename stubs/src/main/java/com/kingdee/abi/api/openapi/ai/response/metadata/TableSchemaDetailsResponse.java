// Stand-in for the BI engine's table schema details of a subject's tables.
package com.kingdee.abi.api.openapi.ai.response.metadata;

import java.util.List;
import java.util.Map;

public class TableSchemaDetailsResponse {

    public String subjectId;
    /** Each {tableName, tableId, fields: [{fieldName, dataType, bizSemantic, synonyms}], sampleRows?}. */
    public List<Map<String, Object>> tables;
}
