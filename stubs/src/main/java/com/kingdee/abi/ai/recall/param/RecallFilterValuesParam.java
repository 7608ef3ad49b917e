// Stand-in for the BI engine's filter-value recall parameters: the values of a subject table's
// field that contain the query, at most topK (10 when not given).
package com.kingdee.abi.ai.recall.param;

public class RecallFilterValuesParam {

    public String query;
    public String spaceId;
    public String subjectId;
    public String tableName;
    public String field;
    public Integer topK;

    public void setQuery(String query) {
        this.query = query;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setTopK(Integer topK) {
        this.topK = topK;
    }
}
