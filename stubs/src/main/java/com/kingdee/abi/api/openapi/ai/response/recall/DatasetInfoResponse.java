// Stand-in for the BI engine's dataset info: the subject's tables with their fields and types.
package com.kingdee.abi.api.openapi.ai.response.recall;

import java.util.List;
import java.util.Map;

public class DatasetInfoResponse {

    public String subjectId;
    /** Each {tableName, fields: [{fieldName, dataType}]}. */
    public List<Map<String, Object>> tables;
}
