// Stand-in for the BI engine's designer data types.
package com.kingdee.abi.data.model.designtime;

public enum DesigningDataType {
    STRING, NUMBER, DATETIME
}
