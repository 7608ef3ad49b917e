// Stand-in for the BI engine's direct-SQL result: the rows and their count.
package com.kingdee.abi.api.openapi.ai.response.sql;

import java.util.List;
import java.util.Map;

public class DirectSqlQueryResult {

    private final List<Map<String, Object>> rows;

    public DirectSqlQueryResult(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
