// Stand-in for the BI engine's AI configuration of one subject table: its field configurations.
package com.kingdee.abi.ai.config.model.vo;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class TableConfigVO {

    @JsonIgnore
    public String subjectId;
    @JsonIgnore
    public String tableId;
    private List<BaseFieldConfigVO> fields;

    public List<BaseFieldConfigVO> getFields() {
        return fields;
    }

    public void setFields(List<BaseFieldConfigVO> fields) {
        this.fields = fields;
    }
}
