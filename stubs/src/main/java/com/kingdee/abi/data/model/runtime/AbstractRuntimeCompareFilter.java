// Stand-in for the BI engine's runtime compare filter: one filter item on one property. It can be
// pushed down into the query when its property has a column (supports ORM).
package com.kingdee.abi.data.model.runtime;

import java.util.Collection;
import java.util.Map;

import com.kingdee.abi.data.model.designtime.FilterItem;

public abstract class AbstractRuntimeCompareFilter implements IRuntimeFilter {

    private final FilterItem item;
    private final RuntimeProperty property;

    protected AbstractRuntimeCompareFilter(FilterItem item, RuntimeProperty property) {
        this.item = item;
        this.property = property;
    }

    public FilterItem getItem() {
        return item;
    }

    public RuntimeProperty getProperty() {
        return property;
    }

    public boolean isPushdownable() {
        return property != null && property.isSupportOrm();
    }

    @Override
    public boolean accept(Map<String, Object> values) {
        Object value = values.get(item.getProprety());
        Object expected = item.getValue();
        switch (item.getCompareOp()) {
            case NOT_NULL:
                return value != null;
            case IS_NULL:
                return value == null;
            case IN:
                return value != null && expected instanceof Collection
                        && ((Collection<?>) expected).stream().anyMatch(v -> String.valueOf(v).equals(String.valueOf(value)));
            case LIKE:
                return value != null && String.valueOf(value).contains(String.valueOf(expected).replace("%", ""));
            default:
                if (value == null) {
                    return false;
                }
                int cmp = compare(value, expected);
                return item.getCompareOp() == FilterItem.CompareOp.EQUALS ? cmp == 0
                        : item.getCompareOp() == FilterItem.CompareOp.NOT_EQUALS ? cmp != 0
                        : item.getCompareOp() == FilterItem.CompareOp.GREATER ? cmp > 0 : cmp < 0;
        }
    }

    private static int compare(Object value, Object expected) {
        try {
            return new java.math.BigDecimal(String.valueOf(value)).compareTo(new java.math.BigDecimal(String.valueOf(expected)));
        } catch (NumberFormatException e) {
            return String.valueOf(value).compareTo(String.valueOf(expected));
        }
    }

    @Override
    public String getUnpushdownFilterExpress() {
        return item.getProprety() + " " + item.getCompareOp() + (item.getValue() == null ? "" : " " + item.getValue());
    }
}
