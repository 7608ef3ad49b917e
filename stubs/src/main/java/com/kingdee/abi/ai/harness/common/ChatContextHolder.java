// Stand-in for the BI engine's ChatContextHolder: the chat context of each session, for the
// harness tools that run in this process.
package com.kingdee.abi.ai.harness.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ChatContextHolder {

    private static final Map<String, ChatContext> CONTEXTS = new ConcurrentHashMap<>();

    private ChatContextHolder() {
    }

    public static void cacheContext(ChatContext context) {
        if (context.getSessionId() != null) {
            CONTEXTS.put(context.getSessionId(), context);
        }
    }
}
