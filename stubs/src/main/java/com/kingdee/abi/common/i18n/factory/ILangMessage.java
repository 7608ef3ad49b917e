// Stand-in for the BI engine's language-pack handler type, registered with LanguageFactory.
package com.kingdee.abi.common.i18n.factory;

public interface ILangMessage {
}
