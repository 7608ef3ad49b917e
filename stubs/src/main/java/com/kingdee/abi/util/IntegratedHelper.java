// Stand-in for the BI engine's IntegratedHelper: the user's permission items (t_abi_user_perm).
package com.kingdee.abi.util;

import java.sql.SQLException;

import com.kingdee.abi.common.context.UserContext;

import kd.bos.mservice.abishared.common.db.DBExecutorImpl;

public final class IntegratedHelper {

    private IntegratedHelper() {
    }

    public static boolean checkWorkbenchPermission(UserContext user) throws SQLException {
        return hasPermItem(user, "workbench");
    }

    public static boolean checkDataConnectionPermission(UserContext user) throws SQLException {
        return hasPermItem(user, "dataConnection");
    }

    private static boolean hasPermItem(UserContext user, String item) throws SQLException {
        return DBExecutorImpl.getInstance().query("SELECT 1 FROM t_abi_user_perm WHERE fuserid = ? AND fpermitem = ?",
                new Object[]{user.getUserId(), item}, rs -> rs.next());
    }
}
