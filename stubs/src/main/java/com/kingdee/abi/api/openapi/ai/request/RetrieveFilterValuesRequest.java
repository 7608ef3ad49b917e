// Stand-in for the BI engine's request to recall the values of a field that match a query.
package com.kingdee.abi.api.openapi.ai.request;

public class RetrieveFilterValuesRequest {

    public String query;
    public String spaceId;
    public String subjectId;
    public String tableName;
    public String field;
    public Integer topK;

    public String getQuery() {
        return query;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getField() {
        return field;
    }

    public Integer getTopK() {
        return topK;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }
}
