/*
 * Combines the QFilters of two child filters with AND or OR.
 */
package kd.bos.mservice.abi.data.model;

import com.kingdee.abi.data.model.designtime.FilterItem.LogicOp;
import com.kingdee.abi.data.model.runtime.AbstractRuntimeLogicalFilter;
import com.kingdee.abi.data.model.runtime.IRuntimeFilter;

import kd.bos.orm.query.QFilter;

/**
 * 业务实体与/或过滤
 */
public class ERPCloudEntityLogicalFilter extends AbstractRuntimeLogicalFilter implements IERPCloudEntityFilter {

    public ERPCloudEntityLogicalFilter(LogicOp logicOp, IRuntimeFilter left, IRuntimeFilter right) {
        super(logicOp, left, right);
    }

    @Override
    public QFilter getFilter() {
        // Both children must implement IERPCloudEntityFilter, otherwise the cast throws
        // ClassCastException.
        QFilter left = ((IERPCloudEntityFilter) getLeft()).getFilter();
        QFilter right = ((IERPCloudEntityFilter) getRight()).getFilter();
        // Any operator other than AND is treated as OR.
        return getLogicOp() == LogicOp.AND ? left.and(right) : left.or(right);
    }
}
