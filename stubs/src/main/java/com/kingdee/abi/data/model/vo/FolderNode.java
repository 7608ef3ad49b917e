// Stand-in for the BI engine's folder node: a node with children.
package com.kingdee.abi.data.model.vo;

import java.util.ArrayList;
import java.util.List;

public class FolderNode extends AbstractNode {

    private final List<AbstractNode> children = new ArrayList<>();

    public int getChildCount() {
        return children.size();
    }

    public List<AbstractNode> getChildren() {
        return children;
    }

    public void addChild(AbstractNode node) {
        children.add(node);
    }
}
