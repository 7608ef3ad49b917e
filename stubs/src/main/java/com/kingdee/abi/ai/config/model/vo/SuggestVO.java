// Stand-in for the BI engine's suggested question of a subject's AI configuration.
package com.kingdee.abi.ai.config.model.vo;

public class SuggestVO {

    private String content;
    private Integer order;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }
}
