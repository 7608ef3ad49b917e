// Stand-in for the BI engine's request for the schema details of a subject's tables.
package com.kingdee.abi.api.openapi.ai.request;

import java.util.List;
import java.util.Map;

public class TableSchemaDetailsRequest {

    public String sessionId;
    public String channel;
    public String dataSourceType;
    public String subjectId;
    public List<String> tables;
    public List<String> tableNames;
    public Map<String, Object> options;

    public String getSessionId() {
        return sessionId;
    }

    public String getChannel() {
        return channel;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public List<String> getTables() {
        return tables;
    }

    public List<String> getTableNames() {
        return tableNames;
    }

    public Map<String, Object> getOptions() {
        return options;
    }
}
