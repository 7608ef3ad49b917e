// Stand-in for the BI engine's union entity: several entities read as one.
package com.kingdee.abi.data.model.designtime;

import java.util.ArrayList;
import java.util.List;

public class UnionEntity extends AbstractEntity {

    private final List<Entity> children = new ArrayList<>();

    public List<Entity> getChildren() {
        return children;
    }

    @Override
    public boolean isUnion() {
        return true;
    }
}
