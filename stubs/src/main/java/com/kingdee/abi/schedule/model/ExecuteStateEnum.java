// Stand-in for the BI engine's end states of a scheduled run.
package com.kingdee.abi.schedule.model;

public enum ExecuteStateEnum {
    EXECUTING, SUCCESS, EXCEPTION, NOFILESTORAGE, NOLICENSE
}
