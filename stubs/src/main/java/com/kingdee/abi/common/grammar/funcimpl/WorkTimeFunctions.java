// Stand-in for the BI engine's work-time grammar functions: hold the hooked calculator.
package com.kingdee.abi.common.grammar.funcimpl;

public final class WorkTimeFunctions {

    private static IWorkTimeCalculator calculator;

    private WorkTimeFunctions() {
    }

    public static void hookWorkTimeCalculator(IWorkTimeCalculator workTimeCalculator) {
        calculator = workTimeCalculator;
    }

    public static IWorkTimeCalculator getWorkTimeCalculator() {
        return calculator;
    }
}
