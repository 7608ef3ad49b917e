package kd.bos.mservice.abi.distribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.kingdee.abi.common.strategy.CustomStrategyRegistrar;
import com.kingdee.abi.common.strategy.framework.ITaskDistributeStrategy;

import kd.bos.instance.Instance;

class CosmicTaskDistributeStrategyImplTest {

    @Test
    void eachCallHandsOutANewObserverAndListener() {
        CustomStrategyRegistrar.register(new CosmicTaskDistributeStrategyImpl());
        ITaskDistributeStrategy strategy = CustomStrategyRegistrar.getStrategy(ITaskDistributeStrategy.class);
        assertNotSame(strategy.createServerNodeObserver(), strategy.createServerNodeObserver());
        assertNotSame(strategy.getServerNodeListener(), strategy.getServerNodeListener());
        assertEquals(List.of(Instance.getInstanceId()), strategy.createServerNodeObserver().getServerNodes());
    }
}
