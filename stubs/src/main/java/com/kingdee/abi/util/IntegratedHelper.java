// Stand-in for the BI engine's IntegratedHelper: facts about users from the host's users and roles
// (tables t_user, t_user_role) and their permission items (t_abi_user_perm).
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

    public static boolean checkWorkbenchPermission(UserContext user) {
        return hasPermItem(user, "workbench");
    }

    public static boolean checkDataConnectionPermission(UserContext user) {
        return hasPermItem(user, "dataConnection");
    }

    private static boolean hasPermItem(UserContext user, String item) {
        return DB.query(DBRoute.base, "SELECT 1 FROM t_abi_user_perm WHERE fuserid = ? AND fpermitem = ?",
                new Object[]{user.getUserId(), item}, rs -> rs.next());
    }

    /** The display name of a form (its entity's table comment), or the number when there is none. */
    public static String queryFormDisplayName(String formNumber) {
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(formNumber);
        return type == null ? formNumber : type.getDisplayName().getLocaleValue();
    }
}
