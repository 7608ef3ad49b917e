// Stand-in for the BI engine's work-time calculator type, hooked into WorkTimeFunctions.
package com.kingdee.abi.common.grammar.funcimpl;

public interface IWorkTimeCalculator {
}
