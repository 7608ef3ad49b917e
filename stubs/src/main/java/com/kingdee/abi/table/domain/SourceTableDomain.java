// Stand-in for the BI engine's source table domain: the data fetch of the source tables in table
// t_abi_source_table.
package com.kingdee.abi.table.domain;

import java.sql.SQLException;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.resource.exception.ResourceNotExistException;
import com.kingdee.abi.schedule.model.TriggerTypeEnum;

public class SourceTableDomain {

    public static final String FETCH_COMPLETED = "COMPLETED";

    private final IDBExecutor dbExecutor;
    private final ITransactionManagement tx;
    private final UserContext userContext;

    public SourceTableDomain(IDBExecutor dbExecutor, ITransactionManagement tx, UserContext userContext) {
        this.dbExecutor = dbExecutor;
        this.tx = tx;
        this.userContext = userContext;
    }

    /** Whether the table's data has been fetched; false for an unknown table. */
    public boolean isDataFetchCompleted(String tableId) throws SQLException {
        return dbExecutor.query("SELECT ffetchstate FROM t_abi_source_table WHERE fid = ?", new Object[]{tableId},
                rs -> rs.next() && FETCH_COMPLETED.equals(rs.getString(1)));
    }

    /** Fetches the data of the subject's table, recording the run and its trigger. */
    public void extractData(String subjectId, String tableId, boolean fullExtract, String executeId, String spaceId,
            TriggerTypeEnum triggerType) throws ResourceNotExistException, SQLException {
        int rows = dbExecutor.execute("UPDATE t_abi_source_table SET ffetchstate = ?, fexecuteid = ?, ftriggertype = ?"
                + " WHERE fid = ? AND fsubjectid = ?", new Object[]{FETCH_COMPLETED, executeId, triggerType.name(), tableId, subjectId});
        if (rows == 0) {
            throw new ResourceNotExistException(tableId);
        }
    }
}
