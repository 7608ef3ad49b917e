// Stand-in for the BI engine's strategy interface for export permission, filled by the host.
package com.kingdee.abi.common.strategy.biz;

import com.kingdee.abi.common.strategy.ICustomStrategy;

public interface IExportPermissionChecker extends ICustomStrategy {
}
