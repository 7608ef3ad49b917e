// Stand-in for the BI engine's job parameter of a schedule: the job, its source and its parameters.
package com.kingdee.abi.schedule.model;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractJobParam {

    private String pkId;
    private String sourceName;
    private String sourceId;
    private String methodName;
    private final Map<String, Object> scheduleParams = new HashMap<>();

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Map<String, Object> getScheduleParams() {
        return scheduleParams;
    }
}
