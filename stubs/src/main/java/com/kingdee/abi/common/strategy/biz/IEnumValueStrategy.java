// Stand-in for the BI engine's strategy interface for enum value lists, filled by the host.
package com.kingdee.abi.common.strategy.biz;

import com.kingdee.abi.common.strategy.ICustomStrategy;

public interface IEnumValueStrategy extends ICustomStrategy {
}
