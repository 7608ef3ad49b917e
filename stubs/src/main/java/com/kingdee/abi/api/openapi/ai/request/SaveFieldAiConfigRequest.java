// Stand-in for the BI engine's request to save a field's AI configuration.
package com.kingdee.abi.api.openapi.ai.request;

import java.util.List;

public class SaveFieldAiConfigRequest {

    public String dataSourceType;
    public String spaceId;
    public String subjectId;
    public String tableName;
    public String fieldName;
    public String businessSemantic;
    public String sessionId;
    public List<SynonymEntry> synonyms;
    public List<SynonymEntry> dimMemberSynonyms;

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

    public String getFieldName() {
        return fieldName;
    }

    public String getBusinessSemantic() {
        return businessSemantic;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<SynonymEntry> getSynonyms() {
        return synonyms;
    }

    public List<SynonymEntry> getDimMemberSynonyms() {
        return dimMemberSynonyms;
    }

    /** A standard word and its synonyms. */
    public static class SynonymEntry {

        public String standardWord;
        public List<String> synonymItems;

        public String getStandardWord() {
            return standardWord;
        }

        public List<String> getSynonymItems() {
            return synonymItems;
        }
    }
}
