// Stand-in for the BI engine's runtime logical filter: two filters joined by AND or OR.
package com.kingdee.abi.data.model.runtime;

import java.util.Map;

import com.kingdee.abi.data.model.designtime.FilterItem.LogicOp;

public abstract class AbstractRuntimeLogicalFilter implements IRuntimeFilter {

    private final LogicOp logicOp;
    private final IRuntimeFilter left;
    private final IRuntimeFilter right;

    protected AbstractRuntimeLogicalFilter(LogicOp logicOp, IRuntimeFilter left, IRuntimeFilter right) {
        this.logicOp = logicOp;
        this.left = left;
        this.right = right;
    }

    public LogicOp getLogicOp() {
        return logicOp;
    }

    public IRuntimeFilter getLeft() {
        return left;
    }

    public IRuntimeFilter getRight() {
        return right;
    }

    @Override
    public boolean accept(Map<String, Object> values) {
        return logicOp == LogicOp.AND ? left.accept(values) && right.accept(values)
                : left.accept(values) || right.accept(values);
    }

    @Override
    public String getUnpushdownFilterExpress() {
        return "(" + left.getUnpushdownFilterExpress() + " " + logicOp + " " + right.getUnpushdownFilterExpress() + ")";
    }
}
