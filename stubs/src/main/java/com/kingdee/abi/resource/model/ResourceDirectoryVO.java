// Stand-in for the BI engine's resource directory (table t_abi_resource_directory) of a subject.
package com.kingdee.abi.resource.model;

public class ResourceDirectoryVO {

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
