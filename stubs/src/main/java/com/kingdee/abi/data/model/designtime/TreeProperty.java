// Stand-in for the BI engine's tree property: a root property with child properties (kind 0 flex,
// 1 complex).
package com.kingdee.abi.data.model.designtime;

import java.util.List;

public class TreeProperty {

    private final Property root;
    private final List<Property> children;
    private final int kind;

    public TreeProperty(Property root, List<Property> children, int kind) {
        this.root = root;
        this.children = children;
        this.kind = kind;
    }

    public Property getRoot() {
        return root;
    }

    public List<Property> getChildren() {
        return children;
    }

    public int getKind() {
        return kind;
    }
}
