// Stand-in for the BI engine's kind of a filter item's value.
package com.kingdee.abi.data.model.designtime;

public enum CompareType {
    APPOINTED
}
