// Stand-in for the BI engine's DataSourceCreatorFactory: the data-source creator of a source table,
// which describes the table from t_abi_source_table.
package com.kingdee.abi.common.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.domain.AbstractDomain;
import com.kingdee.abi.resource.exception.ResourceNotExistException;
import com.kingdee.abi.table.domain.SourceTableDomain;

public final class DataSourceCreatorFactory {

    private DataSourceCreatorFactory() {
    }

    public static AbstractDomain.IDataSourceCreator getDataSourceCreator(UserContext userContext, IDBExecutor dbExecutor, String tableId) {
        return () -> {
            Map<String, Object> dataSource = dbExecutor.query("SELECT fsubjectid, ffetchstate FROM t_abi_source_table WHERE fid = ?",
                    new Object[]{tableId}, rs -> {
                        if (!rs.next()) {
                            return null;
                        }
                        Map<String, Object> source = new LinkedHashMap<>();
                        source.put("tableId", tableId);
                        source.put("subjectId", rs.getString("fsubjectid"));
                        source.put("dataReady", SourceTableDomain.FETCH_COMPLETED.equals(rs.getString("ffetchstate")));
                        return source;
                    });
            if (dataSource == null) {
                throw new ResourceNotExistException(tableId);
            }
            return dataSource;
        };
    }
}
