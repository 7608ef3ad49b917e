// Stand-in for the BI engine's subject record (table t_abi_subject): a subject lies in one space.
package com.kingdee.abi.subject.model;

public class SubjectPO {

    private String id;
    private String spaceId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }
}
