// Stand-in for the BI engine's triggers of a data extraction.
package com.kingdee.abi.schedule.model;

public enum TriggerTypeEnum {
    SCHEDULED
}
