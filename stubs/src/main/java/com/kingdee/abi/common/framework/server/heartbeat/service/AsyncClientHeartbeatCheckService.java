// Stand-in for the BI engine's client heartbeat check; this stand-in keeps no client connections,
// so a check finds none to close.
package com.kingdee.abi.common.framework.server.heartbeat.service;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.util.LogUtil;

public final class AsyncClientHeartbeatCheckService {

    private AsyncClientHeartbeatCheckService() {
    }

    public static void heartbeatCheck(UserContext userContext) {
        LogUtil.info("heartbeat check for user " + userContext.getUserId());
    }
}
