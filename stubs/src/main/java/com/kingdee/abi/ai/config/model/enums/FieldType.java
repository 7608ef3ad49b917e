// Stand-in for the BI engine's AI field-config types.
package com.kingdee.abi.ai.config.model.enums;

public enum FieldType {
    TEXT, NUMERIC, DATE
}
