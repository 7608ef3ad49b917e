/*
 * Dashboard design service that resolves each table id to a data source creator, using this
 * service's user context and database executor.
 */
package kd.bos.mservice.abi.dashboard;

import com.kingdee.abi.common.datasource.DataSourceCreatorFactory;
import com.kingdee.abi.dashboard.AbstractDashboardDesignService;
import com.kingdee.abi.domain.AbstractDomain;

public class DashboardDesignService extends AbstractDashboardDesignService {

    @Override
    protected AbstractDomain.IDataSourceCreator createDataSourceCreatorByTableId(String tableId) {
        return DataSourceCreatorFactory.getDataSourceCreator(getUserContext(), getDBExecutor(), tableId);
    }
}
