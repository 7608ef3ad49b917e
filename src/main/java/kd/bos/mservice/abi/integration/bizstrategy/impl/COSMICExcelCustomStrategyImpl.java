/*
 * Excel customisation strategy that implements only getId, returning the interface's class name;
 * all other behaviour comes from the interface.
 */
package kd.bos.mservice.abi.integration.bizstrategy.impl;

import com.kingdee.abi.common.strategy.biz.IExcelCustomStrategy;

/**
 * 平台侧的Excel 定制策略，启动时注册到引擎。
 */
public class COSMICExcelCustomStrategyImpl implements IExcelCustomStrategy {

    @Override
    public String getId() {
        return IExcelCustomStrategy.class.getName();
    }
}
