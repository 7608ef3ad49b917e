// Stand-in for the BI engine's open-API data that logs a shorter form of itself.
package com.kingdee.abi.api.openapi.common;

public interface ApiLoggable {

    Object toLogData();
}
