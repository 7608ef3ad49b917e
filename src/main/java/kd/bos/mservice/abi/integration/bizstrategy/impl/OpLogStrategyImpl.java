/*
 * Operation-log strategy that implements only getId, returning the interface's class name; all
 * other behaviour comes from the interface.
 */
package kd.bos.mservice.abi.integration.bizstrategy.impl;

import com.kingdee.abi.common.strategy.biz.IOpLogStrategy;

/**
 * 平台侧的操作日志策略，启动时注册到引擎。
 */
public class OpLogStrategyImpl implements IOpLogStrategy {

    @Override
    public String getId() {
        return IOpLogStrategy.class.getName();
    }
}
