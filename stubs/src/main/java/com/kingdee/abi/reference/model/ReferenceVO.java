// Stand-in for the BI engine's reference between two resources (table t_abi_reference).
package com.kingdee.abi.reference.model;

public class ReferenceVO {

    private String refToId;

    public String getRefToId() {
        return refToId;
    }

    public void setRefToId(String refToId) {
        this.refToId = refToId;
    }
}
