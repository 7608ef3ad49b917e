// Stand-in for the BI engine's MultiLangEnumBridge: a message key with its default text.
package com.kingdee.abi.common.i18n.model;

import com.kingdee.abi.common.i18n.Messages;

public class MultiLangEnumBridge {

    private final String key;
    private final String defaultValue;
    private final Messages.ProjectName projectName;

    public MultiLangEnumBridge(String key, String defaultValue, Messages.ProjectName projectName) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.projectName = projectName;
    }

    public String getDefaultValue() {
        return Messages.getMLS(key, defaultValue, projectName);
    }
}
