/*
 * Database-center strategy. It identifies itself by the interface's class name and pairs
 * DBCenterSourceDomain with DBCenterSource.
 */
package kd.bos.mservice.abi.integration.bizstrategy.impl;

import com.kingdee.abi.data.domain.source.bizmeta.AbstractBizMetaSourceDomain;
import com.kingdee.abi.data.domain.source.bizmeta.DBCenterSourceDomain;
import com.kingdee.abi.data.model.designtime.AbstractSource;
import com.kingdee.abi.data.model.designtime.source.DBCenterSource;

import kd.bos.mservice.abi.integration.bizstrategy.IQingDbCenterStrategy;

/**
 * 数据库中心数据源策略：每次创建新的领域对象
 */
public class COSMICQingDbCenterStrategyImpl implements IQingDbCenterStrategy {

    @Override
    public String getId() {
        return IQingDbCenterStrategy.class.getName();
    }

    @Override
    public AbstractBizMetaSourceDomain createSourceDomain() {
        // Each call builds a new domain, so callers never share domain state through this
        // strategy.
        return new DBCenterSourceDomain();
    }

    @Override
    public Class<? extends AbstractSource> getDataSourceClass() {
        // The design-time source class that matches the domain created above.
        return DBCenterSource.class;
    }
}
