// Stand-in for the BI engine's system variables of a user context.
package com.kingdee.abi.common.systemvar;

public enum SystemVarType {
    USER_NAME
}
