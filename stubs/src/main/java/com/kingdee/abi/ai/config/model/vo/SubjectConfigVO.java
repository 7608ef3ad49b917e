// Stand-in for the BI engine's AI data-query configuration of a subject.
package com.kingdee.abi.ai.config.model.vo;

import java.util.List;

public class SubjectConfigVO {

    private String subjectId;
    private Boolean enabled;
    private String placeholder;
    private List<SuggestVO> suggests;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public List<SuggestVO> getSuggests() {
        return suggests;
    }

    public void setSuggests(List<SuggestVO> suggests) {
        this.suggests = suggests;
    }
}
