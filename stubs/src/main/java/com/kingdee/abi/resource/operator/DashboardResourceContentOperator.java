// Stand-in for the BI engine's DashboardResourceContentOperator, registered with ResourceOperatorRegistry at start.
package com.kingdee.abi.resource.operator;

public class DashboardResourceContentOperator implements IResourceContentOperator {
}
