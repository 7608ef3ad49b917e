// Stand-in for the BI engine's published-dashboard service: it answers the same data-source
// request as the design service, for a published dashboard.
package com.kingdee.abi.dashboard;

public abstract class AbstractPublishDashboardService extends AbstractDashboardDesignService {
}
