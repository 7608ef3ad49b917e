// Stand-in for the BI engine's resource types, each with the code stored for a resource.
package com.kingdee.abi.resource.model;

public enum ResourceType {
    DATA_ANALYSIS("dataAnalysis"), REPORT_DOC("reportDoc"), DASHBOARD("dashboard"), CHART("chart");

    private final String code;

    ResourceType(String code) {
        this.code = code;
    }

    /** The type of the code, or null for an unknown code. */
    public static ResourceType fromCode(String code) {
        for (ResourceType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
