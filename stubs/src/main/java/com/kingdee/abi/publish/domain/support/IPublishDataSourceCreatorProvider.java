// Stand-in for the BI engine's provider of data-source creators for published dashboards.
package com.kingdee.abi.publish.domain.support;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.domain.AbstractDomain;

public interface IPublishDataSourceCreatorProvider {

    AbstractDomain.IDataSourceCreator create(UserContext storeContext, IDBExecutor dbExecutor, String dataSourceObjectId);
}
