// Stand-in for the BI engine's AI data-source types: ABI subjects or DataCloud (DC).
package com.kingdee.abi.ai.recall.enums;

public enum DataSourceType {
    ABI, DC;

    /** The type of that name, in any case; anything else is an IllegalArgumentException. */
    public static DataSourceType fromString(String value) {
        for (DataSourceType type : values()) {
            if (type.name().equalsIgnoreCase(value == null ? null : value.trim())) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid dataSourceType: " + value);
    }
}
