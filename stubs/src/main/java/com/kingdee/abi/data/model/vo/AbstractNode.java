// Stand-in for the BI engine's node of a source's entity tree.
package com.kingdee.abi.data.model.vo;

public abstract class AbstractNode {

    private String name;
    private String displayName;
    private String commentInfo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCommentInfo() {
        return commentInfo;
    }

    public void setCommentInfo(String commentInfo) {
        this.commentInfo = commentInfo;
    }
}
