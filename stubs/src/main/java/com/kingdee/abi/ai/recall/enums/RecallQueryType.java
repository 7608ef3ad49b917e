// Stand-in for the BI engine's recall query types.
package com.kingdee.abi.ai.recall.enums;

public enum RecallQueryType {
    ALL, DIMENSION_FIELD, MEASURE_FIELD, DIMENSION_MEMBER
}
