// Stand-in for the BI engine's attribution analysis request: a measure's change between two periods, by the values of a dimension.
package com.kingdee.abi.api.openapi.ai.request;

public class AttributionAnalysisRequest {

    public String sessionId;
    public String channel;
    public String dataSourceType;
    public String subjectId;
    public String tableName;
    public String measure;
    public String dimension;
    public String dateField;
    public String baseStart;
    public String baseEnd;
    public String compareStart;
    public String compareEnd;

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

    public String getTableName() {
        return tableName;
    }

    public String getMeasure() {
        return measure;
    }

    public String getDimension() {
        return dimension;
    }

    public String getDateField() {
        return dateField;
    }

    public String getBaseStart() {
        return baseStart;
    }

    public String getBaseEnd() {
        return baseEnd;
    }

    public String getCompareStart() {
        return compareStart;
    }

    public String getCompareEnd() {
        return compareEnd;
    }
}
