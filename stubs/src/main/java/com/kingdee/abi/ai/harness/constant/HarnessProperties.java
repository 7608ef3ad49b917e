// Stand-in for the BI engine's harness tenant properties (read as system properties).
package com.kingdee.abi.ai.harness.constant;

import com.kingdee.abi.util.SystemPropertyUtil;

public enum HarnessProperties {
    IDENTITY_TYPE("abi.ai.harness.identity.type"),
    SIGNING_KEY("abi.ai.harness.signing.key");

    private final String key;

    HarnessProperties(String key) {
        this.key = key;
    }

    public Object getTenantProperty() {
        return SystemPropertyUtil.getTenantProperty(key);
    }
}
