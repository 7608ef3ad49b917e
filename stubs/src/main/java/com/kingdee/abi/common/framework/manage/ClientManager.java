// Stand-in for the BI engine's ClientManager: remembers the client ids the host reports closed.
package com.kingdee.abi.common.framework.manage;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.kingdee.abi.common.context.UserContext;

public final class ClientManager {

    private static final Set<String> CLOSED = ConcurrentHashMap.newKeySet();

    private ClientManager() {
    }

    public static void setClientClosed(UserContext userContext, List<String> clientIds) {
        CLOSED.addAll(clientIds);
    }

    public static boolean isClientClosed(String clientId) {
        return CLOSED.contains(clientId);
    }
}
