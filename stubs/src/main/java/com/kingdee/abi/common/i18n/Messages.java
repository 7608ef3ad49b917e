// Stand-in for the BI engine's multi-language messages: answers the default text of a key.
package com.kingdee.abi.common.i18n;

public final class Messages {

    public enum ProjectName {
        MSERVICE_ABI
    }

    private Messages() {
    }

    public static String getMLS(String key, String defaultText, ProjectName projectName) {
        return defaultText;
    }

    public static String getMLS(com.kingdee.abi.common.context.UserContext userContext, String key,
            String defaultText, ProjectName projectName) {
        return defaultText;
    }

    public static String getMLS(com.kingdee.abi.common.context.I18nContext i18nContext, String key,
            String defaultText, ProjectName projectName) {
        return defaultText;
    }
}
