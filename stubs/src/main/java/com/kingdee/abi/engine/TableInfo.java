// Stand-in for the BI engine's description of a data table.
package com.kingdee.abi.engine;

public class TableInfo {

    private final String tableName;

    public TableInfo(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
