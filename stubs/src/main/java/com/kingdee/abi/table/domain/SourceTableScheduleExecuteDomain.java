// Stand-in for the BI engine's source-table schedule domain, bound by class at start.
package com.kingdee.abi.table.domain;

public class SourceTableScheduleExecuteDomain {
}
