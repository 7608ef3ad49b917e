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

    public String getSystemVarStringValue(SystemVarType type) {
        return systemVars.get(type);
    }

    public void setSystemVarValue(SystemVarType type, String value) {
        systemVars.put(type, value);
    }
}
