// Stand-in for the BI engine's loader of flex reference tables: copies each referred entity's
// table into a table of the data table engine named "<sub table>_ref_<entity>".
package com.kingdee.abi.data.domain.source.dataset;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.kingdee.abi.engine.IDataTableEngine;
import com.kingdee.abi.engine.TableInfo;

import kd.bos.entity.qing.FlexBaseDataProp;

public class FlexFieldBatchLoader {

    private final IDataTableEngine engine;

    public FlexFieldBatchLoader(IDataTableEngine engine) {
        this.engine = engine;
    }

    /** Entity name to the name of its loaded reference table. */
    public Map<String, String> batchLoadReferenceTables(Collection<FlexBaseDataProp> props, TableInfo tableInfo)
            throws SQLException {
        Map<String, String> tables = new LinkedHashMap<>();
        try (Connection con = engine.getConnectionForWrite(tableInfo); Statement stmt = con.createStatement()) {
            for (FlexBaseDataProp prop : props) {
                String entity = prop.getEntityName();
                if (!tables.containsKey(entity)) {
                    String table = tableInfo.getTableName() + "_ref_" + entity;
                    stmt.execute("DROP TABLE IF EXISTS " + table);
                    stmt.execute("CREATE TABLE " + table + " AS SELECT * FROM " + entity);
                    tables.put(entity, table);
                }
            }
        }
        return tables;
    }
}
