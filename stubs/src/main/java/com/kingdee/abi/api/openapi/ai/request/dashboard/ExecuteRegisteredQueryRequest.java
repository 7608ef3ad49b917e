// Stand-in for the BI engine's request to run a registered dashboard query.
package com.kingdee.abi.api.openapi.ai.request.dashboard;

public class ExecuteRegisteredQueryRequest {

    public String dashboardId;
    public String queryKey;
    public String channel;
    public String dataSourceType;
    public String filters;
    public String linkage;
    public String spaceId;

    public String getDashboardId() {
        return dashboardId;
    }

    public String getQueryKey() {
        return queryKey;
    }

    public String getChannel() {
        return channel;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public String getFilters() {
        return filters;
    }

    public String getLinkage() {
        return linkage;
    }

    public String getSpaceId() {
        return spaceId;
    }
}
