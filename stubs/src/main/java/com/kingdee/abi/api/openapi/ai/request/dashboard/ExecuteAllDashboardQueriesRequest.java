// Stand-in for the BI engine's request to run every query of a dashboard.
package com.kingdee.abi.api.openapi.ai.request.dashboard;

import java.util.Map;

public class ExecuteAllDashboardQueriesRequest {

    public Map<String, Object> dashboardConfig;
    public String channel;
    public String dataSourceType;
    public String spaceId;

    public Map<String, Object> getDashboardConfig() {
        return dashboardConfig;
    }

    public String getChannel() {
        return channel;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public String getSpaceId() {
        return spaceId;
    }
}
