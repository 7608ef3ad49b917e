// Stand-in for the BI engine's flex join: makes "<sub table>_joined", the sub table whose output
// columns are filled from the reference tables, joined on each helper column.
package com.kingdee.abi.data.domain.source.dataset;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.kingdee.abi.engine.IDataTableEngine;
import com.kingdee.abi.engine.TableInfo;

public class FlexFieldJoinExecutor {

    private final IDataTableEngine engine;

    public FlexFieldJoinExecutor(IDataTableEngine engine) {
        this.engine = engine;
    }

    public String executeJoin(String subTableName, Map<String, String> refTables,
            List<FlexChildFieldJoinConfig> configs, TableInfo tableInfo) throws SQLException {
        String joined = subTableName + "_joined";
        Set<String> outputs = new HashSet<>();
        StringBuilder select = new StringBuilder();
        StringBuilder from = new StringBuilder(subTableName + " s");
        for (int i = 0; i < configs.size(); i++) {
            FlexChildFieldJoinConfig config = configs.get(i);
            String alias = "r" + i;
            from.append(" LEFT JOIN ").append(refTables.get(config.getEntityName())).append(' ').append(alias)
                    .append(" ON ").append(alias).append('.').append(config.getPrimaryKeyColumn()).append(" = CAST(s.\"")
                    .append(config.getJoinHelperColumn()).append("\" AS ").append(config.getPrimaryKeyType()).append(')');
            for (Map.Entry<String, String> output : config.getOutputColumnToRefProperty().entrySet()) {
                outputs.add(output.getKey());
                select.append(", ").append(alias).append('.').append(output.getValue()).append(" AS \"")
                        .append(output.getKey()).append('"');
            }
        }
        try (Connection con = engine.getConnectionForWrite(tableInfo); Statement stmt = con.createStatement()) {
            StringBuilder columns = new StringBuilder();
            try (ResultSet rs = con.getMetaData().getColumns(null, null, subTableName, null)) {
                while (rs.next()) {
                    String column = rs.getString("COLUMN_NAME");
                    if (!outputs.contains(column)) {
                        columns.append(columns.length() > 0 ? ", " : "").append("s.\"").append(column).append('"');
                    }
                }
            }
            stmt.execute("DROP TABLE IF EXISTS " + joined);
            stmt.execute("CREATE TABLE " + joined + " AS SELECT " + columns + select + " FROM " + from);
        }
        return joined;
    }
}
