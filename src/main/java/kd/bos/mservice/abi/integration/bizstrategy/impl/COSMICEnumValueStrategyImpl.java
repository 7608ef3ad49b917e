/*
 * Enum-value strategy that implements only getId, returning the interface's class name; all other
 * behaviour comes from the interface.
 */
package kd.bos.mservice.abi.integration.bizstrategy.impl;

import com.kingdee.abi.common.strategy.biz.IEnumValueStrategy;

/**
 * 平台侧的枚举值策略，启动时注册到引擎。
 */
public class COSMICEnumValueStrategyImpl implements IEnumValueStrategy {

    @Override
    public String getId() {
        return IEnumValueStrategy.class.getName();
    }
}
