// Stand-in for the BI engine's strategy interface for the supported database types, filled by the host.
package com.kingdee.abi.common.strategy.biz;

import com.kingdee.abi.common.strategy.ICustomStrategy;

public interface IDBSupportStrategy extends ICustomStrategy {
}
