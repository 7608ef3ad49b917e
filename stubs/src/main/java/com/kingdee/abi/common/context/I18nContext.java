// Stand-in for the BI engine's language context of a user.
package com.kingdee.abi.common.context;

public class I18nContext {
}
