// Stand-in for the BI engine's provider of runtime row and column permissions of entities.
package com.kingdee.abi.table.permission.spi;

import java.util.List;
import java.util.Set;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.data.model.runtime.RuntimeEntity;

import kd.bos.orm.query.QFilter;

public interface IEntityRuntimePermissionProvider {

    List<QFilter> fetchRowPermission(UserContext userContext, String appId, String entityNumber, RuntimeEntity entity);

    Set<String> fetchColPermission(UserContext userContext, String appId, String entityNumber, RuntimeEntity entity);

    BoxResolveResult resolveBoxContext(String resourceId, String entityName, UserContext userContext);
}
