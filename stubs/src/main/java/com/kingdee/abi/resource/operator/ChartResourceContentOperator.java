// Stand-in for the BI engine's ChartResourceContentOperator, registered with ResourceOperatorRegistry at start.
package com.kingdee.abi.resource.operator;

public class ChartResourceContentOperator implements IResourceContentOperator {
}
