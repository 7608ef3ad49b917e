/*
 * Strategy contract for the database-center data source. An implementation supplies both the
 * source domain object and the design-time source class it works with.
 */
package kd.bos.mservice.abi.integration.bizstrategy;

import com.kingdee.abi.common.strategy.ICustomStrategy;
import com.kingdee.abi.data.domain.source.bizmeta.AbstractBizMetaSourceDomain;
import com.kingdee.abi.data.model.designtime.AbstractSource;

/**
 * 数据库中心("ERPCloudDBCenter")数据源的领域与数据源类
 */
public interface IQingDbCenterStrategy extends ICustomStrategy {

    AbstractBizMetaSourceDomain createSourceDomain();

    Class<? extends AbstractSource> getDataSourceClass();
}
