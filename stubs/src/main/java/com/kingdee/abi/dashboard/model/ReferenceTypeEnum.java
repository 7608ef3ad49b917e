// Stand-in for the BI engine's reference types.
package com.kingdee.abi.dashboard.model;

public enum ReferenceTypeEnum {
    TABLE
}
