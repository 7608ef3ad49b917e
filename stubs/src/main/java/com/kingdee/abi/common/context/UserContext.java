// Stand-in for the BI engine's user context: the user a request runs for, current per thread.
package com.kingdee.abi.common.context;

import java.util.EnumMap;
import java.util.Map;

import com.kingdee.abi.common.systemvar.SystemVarType;

public class UserContext {

    private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<>();

    private String userId;
    private final Map<SystemVarType, String> systemVars = new EnumMap<>(SystemVarType.class);

    public static UserContext getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(UserContext context) {
        CURRENT.set(context);
    }

    public static void remove() {
        CURRENT.remove();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public I18nContext getIi18nContext() {
        return new I18nContext();
    }

    /**
     * A system variable of the user: USER_NAME is the user's name in t_user (the id when none); the
     * others are those set for the user.
     */
    public String getSystemVarStringValue(SystemVarType type) {
        if (type != SystemVarType.USER_NAME) {
            return systemVars.get(type);
        }
        String name = kd.bos.db.DB.query(kd.bos.db.DBRoute.base, "SELECT fname FROM t_user WHERE fid = ?",
                new Object[]{userId}, rs -> rs.next() ? rs.getString(1) : null);
        return name == null ? userId : name;
    }

    public void setSystemVarValue(SystemVarType type, String value) {
        systemVars.put(type, value);
    }
}
