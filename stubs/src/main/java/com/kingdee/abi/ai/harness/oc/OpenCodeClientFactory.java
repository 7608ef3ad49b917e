// Stand-in for the BI engine's OpenCodeClientFactory: the client of the embedded OpenCode server.
package com.kingdee.abi.ai.harness.oc;

import com.kingdee.abi.ai.harness.oc.sdk.OpenCodeClient;

public final class OpenCodeClientFactory {

    private static final OpenCodeClient CLIENT = new OpenCodeClient();

    private OpenCodeClientFactory() {
    }

    public static OpenCodeClient getClient() {
        return CLIENT;
    }
}
