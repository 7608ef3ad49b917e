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

    /** The ids of the user's roles. */
    public static java.util.Set<String> getUserRoleIds(String userId) {
        return DB.query(DBRoute.base, "SELECT froleid FROM t_user_role WHERE fuserid = ?", new Object[]{userId}, rs -> {
            java.util.Set<String> roles = new java.util.LinkedHashSet<>();
            while (rs.next()) {
                roles.add(rs.getString(1));
            }
            return roles;
        });
    }

    /** The names of the users, by id; unknown users are left out. */
    public static java.util.Map<String, String> getUserNamesByUserIds(java.util.List<String> userIds) {
        java.util.Map<String, String> names = new java.util.HashMap<>();
        for (String userId : userIds) {
            String name = DB.query(DBRoute.base, "SELECT fname FROM t_user WHERE fid = ?", new Object[]{userId},
                    rs -> rs.next() ? rs.getString(1) : null);
            if (name != null) {
                names.put(userId, name);
            }
        }
        return names;
    }
}
