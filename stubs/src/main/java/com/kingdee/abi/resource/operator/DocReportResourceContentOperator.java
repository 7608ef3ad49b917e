// Stand-in for the BI engine's DocReportResourceContentOperator, registered with ResourceOperatorRegistry at start.
package com.kingdee.abi.resource.operator;

public class DocReportResourceContentOperator implements IResourceContentOperator {
}
