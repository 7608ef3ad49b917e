// Stand-in for the BI engine's IntegratedHelper: facts about users from the host's users and roles
// (tables t_user, t_user_role).
package com.kingdee.abi.util;

import com.kingdee.abi.common.context.UserContext;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class IntegratedHelper {

    /** The role whose members administer ABI. */
    public static final String QING_ADMIN_ROLE_ID = "qingadmin";

    private IntegratedHelper() {
    }

    public static boolean isCurrentUserInQingAdminRole() {
        return DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_user_role WHERE fuserid = ? AND froleid = ?",
                new Object[]{UserContext.getCurrent().getUserId(), QING_ADMIN_ROLE_ID}, rs -> rs.next() && rs.getInt(1) > 0);
    }
}
