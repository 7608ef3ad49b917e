// Stand-in for the BI engine's LanguageFactory: holds the registered language-pack handler.
package com.kingdee.abi.common.i18n.factory;

public final class LanguageFactory {

    private static ILangMessage langMessage;

    private LanguageFactory() {
    }

    public static void register(ILangMessage message) {
        langMessage = message;
    }

    public static ILangMessage getLangMessage() {
        return langMessage;
    }
}
