// Stand-in for the BI engine's mapping of one output column to a property of a referred table.
package com.kingdee.abi.data.domain.source.dataset;

public class ChildFieldOutputMapping {

    private final String outputColumnName;
    private final String refPropertyName;

    public ChildFieldOutputMapping(String outputColumnName, String refPropertyName) {
        this.outputColumnName = outputColumnName;
        this.refPropertyName = refPropertyName;
    }

    public String getOutputColumnName() {
        return outputColumnName;
    }

    public String getRefPropertyName() {
        return refPropertyName;
    }
}
