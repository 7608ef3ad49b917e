// Stand-in for the BI engine's PublishDataSourceCreatorFactory: holds the registered provider and
// asks it for a published data source's creator.
package com.kingdee.abi.publish.domain.support;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.domain.AbstractDomain;

public final class PublishDataSourceCreatorFactory {

    private static IPublishDataSourceCreatorProvider provider;

    private PublishDataSourceCreatorFactory() {
    }

    public static void register(IPublishDataSourceCreatorProvider creatorProvider) {
        provider = creatorProvider;
    }

    public static AbstractDomain.IDataSourceCreator getDataSourceCreator(UserContext storeContext, IDBExecutor dbExecutor,
            String dataSourceObjectId) {
        return provider.create(storeContext, dbExecutor, dataSourceObjectId);
    }
}
