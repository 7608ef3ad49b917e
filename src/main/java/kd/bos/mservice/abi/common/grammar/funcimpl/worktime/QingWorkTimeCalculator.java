package kd.bos.mservice.abi.common.grammar.funcimpl.worktime;

import com.kingdee.abi.common.grammar.funcimpl.IWorkTimeCalculator;

/**
 * 工作时间函数的计算器，启动时挂到引擎的 WorkTimeFunctions。
 */
public class QingWorkTimeCalculator implements IWorkTimeCalculator {
}
