/*
 * Database connection-check strategy that implements only getId, returning the interface's class
 * name; all other behaviour comes from the interface's defaults.
 */
package kd.bos.mservice.abi.integration.bizstrategy.impl;

import com.kingdee.abi.common.strategy.biz.IDBConnectionCheckerStrategy;

/**
 * 平台侧的数据库连接检查策略，启动时注册到引擎。
 */
public class DBConnectionCheckerStrategyImpl implements IDBConnectionCheckerStrategy {

    @Override
    public String getId() {
        return IDBConnectionCheckerStrategy.class.getName();
    }
}
