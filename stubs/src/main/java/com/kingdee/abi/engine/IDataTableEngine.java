// Stand-in for the BI engine's data table engine; its tables live in the H2 database.
package com.kingdee.abi.engine;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public interface IDataTableEngine {

    default Connection getConnectionForWrite(TableInfo tableInfo) throws SQLException {
        return DB.getConnection();
    }
}
