// Stand-in for the BI engine's dashboard reference (JSON): the resource a dashboard part refers to.
package com.kingdee.abi.dashboard.model;

public class ReferenceMap {

    private String refToId;

    public String getRefToId() {
        return refToId;
    }

    public void setRefToId(String refToId) {
        this.refToId = refToId;
    }
}
