// Stand-in for the BI engine's schedule job types, each keyed by its method name.
package com.kingdee.abi.schedule.model;

public enum ScheduleMethodNameEnum {
    ABI_SOURCE_TABLE_EXTRACT_DATA("abiSourceTableExtractData");

    private final String scheduleMethodName;

    ScheduleMethodNameEnum(String scheduleMethodName) {
        this.scheduleMethodName = scheduleMethodName;
    }

    public String getScheduleMethodName() {
        return scheduleMethodName;
    }
}
