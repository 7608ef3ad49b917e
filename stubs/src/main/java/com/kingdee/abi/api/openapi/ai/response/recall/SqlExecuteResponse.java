// Stand-in for the BI engine's direct-SQL answer: the rows and their count.
package com.kingdee.abi.api.openapi.ai.response.recall;

import java.util.List;
import java.util.Map;

public class SqlExecuteResponse {

    private final int rowCount;
    private final List<Map<String, Object>> data;

    public SqlExecuteResponse(int rowCount, List<Map<String, Object>> data) {
        this.rowCount = rowCount;
        this.data = data;
    }

    public int getRowCount() {
        return rowCount;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }
}
