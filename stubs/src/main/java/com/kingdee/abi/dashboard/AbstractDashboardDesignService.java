// Stand-in for the BI engine's dashboard design service: its request reads a table's data source
// through the creator that the subclass builds for the table.
package com.kingdee.abi.dashboard;

import java.util.Map;

import com.kingdee.abi.common.context.IUserContextable;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBAccessable;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.domain.AbstractDomain;
import com.kingdee.abi.response.ResponseSuccessWrap;
import com.kingdee.abi.response.ResponseUtil;

public abstract class AbstractDashboardDesignService implements IUserContextable, IDBAccessable {

    private UserContext userContext;
    private IDBExecutor dbExecutor;

    protected abstract AbstractDomain.IDataSourceCreator createDataSourceCreatorByTableId(String tableId);

    /** Request: the data source of the table {"tableId"}. */
    public byte[] loadDataSource(Map<String, String> params) {
        try {
            return ResponseUtil.output(new ResponseSuccessWrap(createDataSourceCreatorByTableId(params.get("tableId")).createDataSource()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public IDBExecutor getDBExecutor() {
        return dbExecutor;
    }

    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public void setTx(ITransactionManagement tx) {
    }
}
