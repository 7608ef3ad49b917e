// Stand-in for the BI engine's filter item of an entity: "property operator value", joined to the
// item before it by its logic operator.
package com.kingdee.abi.data.model.designtime;

import java.util.ArrayList;
import java.util.List;

public class FilterItem {

    public enum CompareOp {
        EQUALS, NOT_EQUALS, GREATER, LESS, LIKE, IN, NOT_NULL, IS_NULL
    }

    public enum LogicOp {
        AND, OR
    }

    private String property;
    private CompareOp compareOp;
    private CompareType compareType;
    private Object value;
    private LogicOp logicOp = LogicOp.AND;

    public String getProprety() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public CompareOp getCompareOp() {
        return compareOp;
    }

    public void setCompareOp(CompareOp compareOp) {
        this.compareOp = compareOp;
    }

    public CompareType getCompareType() {
        return compareType;
    }

    public void setCompareType(CompareType compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public LogicOp getLogicOp() {
        return logicOp;
    }

    public void setLogicOp(LogicOp logicOp) {
        this.logicOp = logicOp;
    }

    /** The current items followed by the new ones, the first new one joined by the given operator. */
    public static List<FilterItem> appendFilterItem(List<FilterItem> current, List<FilterItem> added, LogicOp logicOp) {
        List<FilterItem> result = new ArrayList<>(current == null ? new ArrayList<>() : current);
        if (!added.isEmpty() && !result.isEmpty()) {
            added.get(0).setLogicOp(logicOp);
        }
        result.addAll(added);
        return result;
    }
}
