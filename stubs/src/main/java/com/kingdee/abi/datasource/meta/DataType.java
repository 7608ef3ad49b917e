// Stand-in for the BI engine's data-source column types.
package com.kingdee.abi.datasource.meta;

public enum DataType {
    STRING, NUMBER, INT, DATETIME, DATE, BOOLEAN
}
