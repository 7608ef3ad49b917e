// Stand-in for the BI engine's strategy interface for syncing AI configuration after extraction.
package com.kingdee.abi.common.strategy.biz;

import com.kingdee.abi.common.strategy.ICustomStrategy;

public interface IAiConfigSyncStrategy extends ICustomStrategy {
}
