// Stand-in for the BI engine's message bus: keeps the filter and refresh actions sent to nodes, in order.
package com.kingdee.abi.msgbus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.kingdee.abi.common.context.UserContext;

public class MessageBusService {

    private static final List<Map<String, Object>> SENT = new CopyOnWriteArrayList<>();

    private UserContext userContext;

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void sendFilterAction(List<String> nodeIds, String filterType, Object... params) {
        SENT.add(Map.of("action", "filter", "userId", String.valueOf(userContext.getUserId()), "nodeIds", nodeIds,
                "filterType", filterType, "params", new ArrayList<>(Arrays.asList(params))));
    }

    public void sendRefreshAction(List<String> nodeIds) {
        SENT.add(Map.of("action", "refresh", "userId", String.valueOf(userContext.getUserId()), "nodeIds", nodeIds));
    }

    public static List<Map<String, Object>> getSentActions() {
        return SENT;
    }
}
