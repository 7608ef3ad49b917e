// Stand-in for the BI engine's request for a cached attribution chart.
package com.kingdee.abi.api.openapi.ai.request;

public class ShowAttributionChartRequest {

    public String chartId;
    public String channel;
    public String sessionId;
    public String subjectId;

    public String getChartId() {
        return chartId;
    }

    public String getChannel() {
        return channel;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSubjectId() {
        return subjectId;
    }
}
