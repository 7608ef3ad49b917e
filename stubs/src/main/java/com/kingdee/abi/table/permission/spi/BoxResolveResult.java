// Stand-in for the BI engine's result of resolving a source table's box for runtime permissions.
package com.kingdee.abi.table.permission.spi;

import java.util.Collections;
import java.util.List;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.data.model.designtime.AbstractEntity;
import com.kingdee.abi.data.model.designtime.FilterItem;
import com.kingdee.abi.data.model.runtime.RuntimeEntity;

public class BoxResolveResult {

    private final AbstractEntity entity;
    private final List<FilterItem> filterItems;
    private final RuntimeEntity runtimeEntity;
    private final String appId;
    private final String entityNumber;
    private final UserContext userContext;

    public BoxResolveResult(AbstractEntity entity, List<FilterItem> filterItems, RuntimeEntity runtimeEntity,
            String appId, String entityNumber, UserContext userContext) {
        this.entity = entity;
        this.filterItems = filterItems;
        this.runtimeEntity = runtimeEntity;
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.userContext = userContext;
    }

    public static BoxResolveResult empty() {
        return new BoxResolveResult(null, Collections.emptyList(), null, null, null, null);
    }

    public List<FilterItem> getFilterItems() {
        return filterItems;
    }

    public RuntimeEntity getRuntimeEntity() {
        return runtimeEntity;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
