// Stand-in for the BI engine's OpenCodeDirectoryResolver: the working directory of a session.
package com.kingdee.abi.ai.harness.oc;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.abi.ai.harness.oc.embedded.OpenCodeServer;

public final class OpenCodeDirectoryResolver {

    private OpenCodeDirectoryResolver() {
    }

    public static String resolve(String sessionId) {
        JSONObject session = OpenCodeServer.get().getSession(sessionId);
        if (session == null) {
            throw new IllegalArgumentException("OpenCode session not found: " + sessionId);
        }
        return session.getString("directory");
    }
}
