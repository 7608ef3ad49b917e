/*
 * Environment strategy that implements only getId, returning the interface's class name; all other
 * behaviour comes from the interface.
 */
package kd.bos.mservice.abi.integration.bizstrategy.impl;

import com.kingdee.abi.common.strategy.biz.IEnvironmentStrategy;

/**
 * 平台侧的环境信息策略，启动时注册到引擎。
 */
public class EnvironmentStrategyImpl implements IEnvironmentStrategy {

    @Override
    public String getId() {
        return IEnvironmentStrategy.class.getName();
    }
}
