// Stand-in for the BI engine's AI configuration sync strategy, registered with CustomStrategyRegistrar at start.
package com.kingdee.abi.ai.recall;

import com.kingdee.abi.common.strategy.biz.IAiConfigSyncStrategy;

public class AiConfigSyncStrategyImpl implements IAiConfigSyncStrategy {

    @Override
    public String getId() {
        return IAiConfigSyncStrategy.class.getName();
    }
}
