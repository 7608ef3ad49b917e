// Stand-in for the BI engine's strategy interface for Excel import and export, filled by the host.
package com.kingdee.abi.common.strategy.biz;

import com.kingdee.abi.common.strategy.ICustomStrategy;

public interface IExcelCustomStrategy extends ICustomStrategy {
}
