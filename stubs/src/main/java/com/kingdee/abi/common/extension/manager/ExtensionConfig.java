// Stand-in for the BI engine's extension configuration: the extension point's interface.
package com.kingdee.abi.common.extension.manager;

public class ExtensionConfig {

    private final Class<?> type;

    public ExtensionConfig(Class<?> type) {
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }
}
