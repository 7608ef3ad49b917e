// Stand-in for the host platform's DB: runs SQL on one in-memory H2 database, whatever the route.
// The tables come from the schema files db/abi.sql (the project's) and db/stubs.sql (the stand-ins').
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class DB {

    private static final String URL = "jdbc:h2:mem:abi;DB_CLOSE_DELAY=-1;MODE=MySQL;"
            + "DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    private static volatile boolean initialized;

    private DB() {
    }

    /** A new connection to the database; the schema files run on the first one. */
    public static Connection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(URL, "sa", "");
        if (!initialized) {
            synchronized (DB.class) {
                if (!initialized) {
                    try (Statement statement = connection.createStatement()) {
                        statement.execute("RUNSCRIPT FROM 'classpath:/db/stubs.sql'");
                        statement.execute("RUNSCRIPT FROM 'classpath:/db/abi.sql'");
                    }
                    initialized = true;
                }
            }
        }
        return connection;
    }

    private static final ThreadLocal<String> THREAD_READ = new ThreadLocal<>();

    /** Marks the thread's following reads as going to the named read route (one database here). */
    public static void beginThreadRead(String tag) {
        THREAD_READ.set(tag);
    }

    public static void endThreadReadWrite() {
        THREAD_READ.remove();
    }

    /** The database runs in MySQL mode, so every route is MySQL. */
    public static DBType getDBType(DBRoute route) {
        return DBType.MySQL;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = getConnection();
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection connection = getConnection();
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs the statement; true once it ran (a failure throws). */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection connection = getConnection();
             PreparedStatement statement = prepare(connection, sql, params)) {
            statement.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
