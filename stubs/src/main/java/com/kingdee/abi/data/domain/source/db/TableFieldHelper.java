// Stand-in for the BI engine's table field helper registry: an app type bound to its helper.
package com.kingdee.abi.data.domain.source.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.kingdee.abi.collaboration.model.AppType;

public class TableFieldHelper {

    private static final Map<AppType, TableFieldHelper> HELPERS = new ConcurrentHashMap<>();

    public static void register(AppType appType, TableFieldHelper helper) {
        HELPERS.put(appType, helper);
    }

    public static TableFieldHelper get(AppType appType) {
        return HELPERS.get(appType);
    }
}
