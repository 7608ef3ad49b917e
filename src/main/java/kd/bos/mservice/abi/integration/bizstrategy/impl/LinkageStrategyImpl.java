/*
 * Linkage strategy that implements only getId, returning the interface's class name; all other
 * behaviour comes from the interface.
 */
package kd.bos.mservice.abi.integration.bizstrategy.impl;

import com.kingdee.abi.common.strategy.biz.ILinkageStrategy;

/**
 * 平台侧的联动策略，启动时注册到引擎。
 */
public class LinkageStrategyImpl implements ILinkageStrategy {

    @Override
    public String getId() {
        return ILinkageStrategy.class.getName();
    }
}
