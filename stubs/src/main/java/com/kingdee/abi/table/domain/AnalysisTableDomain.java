// Stand-in for the BI engine's analysis table domain: models of table t_abi_analysis_table.
package com.kingdee.abi.table.domain;

import java.sql.SQLException;
import java.util.Map;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.data.model.designtime.analysis.AnalysisTableBox;
import com.kingdee.abi.resource.exception.ResourceNotExistException;
import com.kingdee.abi.util.JsonUtil;

public class AnalysisTableDomain {

    private final IDBExecutor dbExecutor;

    public AnalysisTableDomain(IDBExecutor dbExecutor, ITransactionManagement tx, UserContext userContext) {
        this.dbExecutor = dbExecutor;
    }

    @SuppressWarnings("unchecked")
    public AnalysisTableBox loadAnalysisModel(String tableId) throws SQLException, ResourceNotExistException {
        AnalysisTableBox box = dbExecutor.query("SELECT fname, fmodel FROM t_abi_analysis_table WHERE fid = ?", new Object[]{tableId},
                rs -> rs.next() ? new AnalysisTableBox(tableId, rs.getString(1),
                        rs.getString(2) == null ? null : JsonUtil.decodeFromString(rs.getString(2), Map.class)) : null);
        if (box == null) {
            throw new ResourceNotExistException(tableId);
        }
        return box;
    }
}
