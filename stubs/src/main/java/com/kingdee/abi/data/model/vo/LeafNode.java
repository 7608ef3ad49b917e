// Stand-in for the BI engine's leaf node: one entity, with its kind.
package com.kingdee.abi.data.model.vo;

public class LeafNode extends AbstractNode {

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
