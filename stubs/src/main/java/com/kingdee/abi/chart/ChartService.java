// Stand-in for the BI engine's ChartService, the chart request service bound to a path at start; it answers no request here.
package com.kingdee.abi.chart;

public class ChartService {
}
