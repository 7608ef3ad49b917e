// Stand-in for the OpenCode SDK's session status (type idle, busy or retry).
package com.kingdee.abi.ai.harness.oc.sdk.model.session;

public class SessionStatus {

    private final String type;

    public SessionStatus(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
