// Stand-in for the BI engine's resource record (table t_abi_resource): a resource of a subject.
package com.kingdee.abi.resource.model;

public class ResourcePO {

    private String id;
    private String subjectId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }
}
