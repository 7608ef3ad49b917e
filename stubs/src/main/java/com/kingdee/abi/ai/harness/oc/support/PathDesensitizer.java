// Stand-in for the BI engine's PathDesensitizer: hides the server's workspace folder in a JSON text.
package com.kingdee.abi.ai.harness.oc.support;

import com.kingdee.abi.ai.harness.oc.embedded.OpenCodeServer;

public final class PathDesensitizer {

    private PathDesensitizer() {
    }

    public static String sanitize(String json) {
        if (json == null) {
            return "";
        }
        String root = OpenCodeServer.workspaceRoot().toString();
        return json.replace(root.replace("\\", "\\\\"), "<workspace>").replace(root, "<workspace>");
    }
}
