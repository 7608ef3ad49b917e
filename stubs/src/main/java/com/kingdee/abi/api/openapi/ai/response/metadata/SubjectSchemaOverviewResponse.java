// Stand-in for the BI engine's subject schema overview answer.
package com.kingdee.abi.api.openapi.ai.response.metadata;

public class SubjectSchemaOverviewResponse {

    private String subjectId;
    private String subjectName;
    private String subjectDescription;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getSubjectDescription() {
        return subjectDescription;
    }

    public void setSubjectDescription(String subjectDescription) {
        this.subjectDescription = subjectDescription;
    }
}
