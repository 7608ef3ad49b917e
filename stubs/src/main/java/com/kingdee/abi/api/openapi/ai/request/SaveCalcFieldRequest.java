// Stand-in for the BI engine's request to save a calculated field.
package com.kingdee.abi.api.openapi.ai.request;

import java.util.List;

public class SaveCalcFieldRequest {

    public String dataSourceType;
    public String spaceId;
    public String subjectId;
    public String tableName;
    public String calcFieldName;
    public String bizDesc;
    public String businessSemantic;
    public List<SaveFieldAiConfigRequest.SynonymEntry> synonyms;

    public String getDataSourceType() {
        return dataSourceType;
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

    public String getCalcFieldName() {
        return calcFieldName;
    }

    public String getBizDesc() {
        return bizDesc;
    }

    public String getBusinessSemantic() {
        return businessSemantic;
    }

    public List<SaveFieldAiConfigRequest.SynonymEntry> getSynonyms() {
        return synonyms;
    }
}
