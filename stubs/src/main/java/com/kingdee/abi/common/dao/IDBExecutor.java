// Stand-in for the BI engine's SQL executor interface; DBExecutorImpl runs it on the DB stand-in.
package com.kingdee.abi.common.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface IDBExecutor {

    @FunctionalInterface
    interface Handler<T> {
        T handle(ResultSet rs) throws SQLException;
    }

    <T> T query(String sql, Object[] params, Handler<T> handler) throws SQLException;

    int execute(String sql, Object[] params) throws SQLException;
}
