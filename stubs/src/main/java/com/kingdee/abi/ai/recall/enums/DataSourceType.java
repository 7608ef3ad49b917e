// Stand-in for the BI engine's data-source types of the AI features.
package com.kingdee.abi.ai.recall.enums;

public enum DataSourceType {
    ABI, DC;

    /** The type of the name, ignoring case; IllegalArgumentException for an unknown one. */
    public static DataSourceType fromString(String value) {
        for (DataSourceType type : values()) {
            if (type.name().equalsIgnoreCase(value == null ? null : value.trim())) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown data source type: " + value);
    }
}
