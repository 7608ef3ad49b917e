// Stand-in for the BI engine's resource record (table t_abi_resource): a resource of a subject, with
// its name and type code.
package com.kingdee.abi.resource.model;

public class ResourcePO {

    private String id;
    private String subjectId;
    private String name;
    private String type;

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

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
