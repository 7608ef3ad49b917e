// Stand-in for the BI engine's user context: the user a request runs for, current per thread.
package com.kingdee.abi.common.context;

public class UserContext {

    private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<>();

    private String userId;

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
}
