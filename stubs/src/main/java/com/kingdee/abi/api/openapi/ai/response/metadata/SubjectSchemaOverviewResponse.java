// Stand-in for the BI engine's subject schema overview: the subject and its tables with their fields.
package com.kingdee.abi.api.openapi.ai.response.metadata;

import java.util.List;
import java.util.Map;

public class SubjectSchemaOverviewResponse {

    public String subjectId;
    public String subjectName;
    public String subjectDescription;
    /** Each {tableName, fields: [field names]}. */
    public List<Map<String, Object>> tables;

    public String getSubjectDescription() {
        return subjectDescription;
    }
}
