/*
 * Supported-database strategy that implements only getId, returning the interface's class name;
 * all other behaviour comes from the interface.
 */
package kd.bos.mservice.abi.integration.bizstrategy.impl;

import com.kingdee.abi.common.strategy.biz.IDBSupportStrategy;

/**
 * 平台侧的支持的数据库类型策略，启动时注册到引擎。
 */
public class DBSupportStrategyImpl implements IDBSupportStrategy {

    @Override
    public String getId() {
        return IDBSupportStrategy.class.getName();
    }
}
