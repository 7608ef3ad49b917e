// Stand-in for the BI engine's resource listing entry.
package com.kingdee.abi.resource.model;

public class ResourceVO {

    private final String id;
    private final String name;
    private final String type;
    private final String subjectId;

    public ResourceVO(String id, String name, String type, String subjectId) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.subjectId = subjectId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSubjectId() {
        return subjectId;
    }
}
