/*
 * Turns one compare filter item into a QFilter on the property's associate name.
 */
package kd.bos.mservice.abi.data.model;

import com.kingdee.abi.data.model.designtime.FilterItem;
import com.kingdee.abi.data.model.runtime.AbstractRuntimeCompareFilter;
import com.kingdee.abi.data.model.runtime.RuntimeProperty;

import kd.bos.orm.query.QFilter;

/**
 * 业务实体比较过滤：按属性关联名生成QFilter
 */
public class ERPCloudEntityCompareFilter extends AbstractRuntimeCompareFilter implements IERPCloudEntityFilter {

    public ERPCloudEntityCompareFilter(FilterItem item, RuntimeProperty property) {
        super(item, property);
    }

    @Override
    public QFilter getFilter() {
        FilterItem item = getItem();
        // Without a resolved runtime property, the item's raw property name is used as the field.
        String field = getProperty() == null ? item.getProprety() : getProperty().getAssociateName();
        switch (item.getCompareOp()) {
            case NOT_EQUALS:
                return new QFilter(field, "!=", item.getValue());
            case GREATER:
                return new QFilter(field, ">", item.getValue());
            case LESS:
                return new QFilter(field, "<", item.getValue());
            case LIKE:
                // The value is wrapped in % on both sides, so a contains-match is made. For
                // example, abc becomes %abc%.
                return new QFilter(field, "like", "%" + item.getValue() + "%");
            case IN:
                return new QFilter(field, "in", item.getValue());
            case NOT_NULL:
                // The null checks take no value.
                return new QFilter(field, "is not null", null);
            case IS_NULL:
                return new QFilter(field, "is null", null);
            // Equality, and any operator not listed above, falls back to "=".
            default:
                return new QFilter(field, "=", item.getValue());
        }
    }
}
