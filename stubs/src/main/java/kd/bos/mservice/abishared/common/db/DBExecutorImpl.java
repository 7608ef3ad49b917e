// Stand-in for the shared module's DBExecutorImpl: the process-wide IDBExecutor on the DB stand-in.
package kd.bos.mservice.abishared.common.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.kingdee.abi.common.dao.IDBExecutor;

import kd.bos.db.DB;

public final class DBExecutorImpl implements IDBExecutor {

    private static final DBExecutorImpl INSTANCE = new DBExecutorImpl();

    private DBExecutorImpl() {
    }

    public static DBExecutorImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public <T> T query(String sql, Object[] params, Handler<T> handler) throws SQLException {
        try (Connection connection = DB.getConnection();
             PreparedStatement statement = DB.prepare(connection, sql, params);
             ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        }
    }

    @Override
    public int execute(String sql, Object[] params) throws SQLException {
        try (Connection connection = DB.getConnection();
             PreparedStatement statement = DB.prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }
}
