// Stand-in for the BI engine's strategy through which the host answers name look-ups.
package com.kingdee.abi.common.strategy.biz;

import com.kingdee.abi.common.strategy.ICustomStrategy;

public interface IIntegratedHelperStrategy extends ICustomStrategy {
}
