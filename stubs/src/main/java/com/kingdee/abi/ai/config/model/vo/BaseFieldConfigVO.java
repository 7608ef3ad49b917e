// Stand-in for the BI engine's AI configuration of one field; stored as JSON, typed by fieldType.
package com.kingdee.abi.ai.config.model.vo;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.kingdee.abi.ai.config.model.enums.FieldType;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "fieldType",
        visible = true, defaultImpl = BaseFieldConfigVO.class)
@JsonSubTypes({@JsonSubTypes.Type(value = TextFieldConfigVO.class, name = "TEXT"),
        @JsonSubTypes.Type(value = NumericFieldConfigVO.class, name = "NUMERIC")})
public class BaseFieldConfigVO {

    private String subjectId;
    private String tableId;
    private String fieldId;
    private FieldType fieldType;
    private boolean enabled;
    private String bizSemantic;
    private List<SynonymWordVO> synonyms;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getBizSemantic() {
        return bizSemantic;
    }

    public void setBizSemantic(String bizSemantic) {
        this.bizSemantic = bizSemantic;
    }

    public List<SynonymWordVO> getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(List<SynonymWordVO> synonyms) {
        this.synonyms = synonyms;
    }
}
