// Stand-in for the BI engine's data source domain base. The two-argument permission check hands on
// to the three-argument form (no owner), which a domain overrides; by default everything is allowed.
package com.kingdee.abi.data.domain.source;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.data.exception.AbstractSourceException;
import com.kingdee.abi.data.exception.entity.EntityPermissionServiceException;
import com.kingdee.abi.data.exception.entity.NoEntityPermissionException;
import com.kingdee.abi.data.model.designtime.Entity;
import com.kingdee.abi.data.model.designtime.Property;
import com.kingdee.abi.data.model.runtime.RuntimeEntity;
import com.kingdee.abi.data.model.runtime.RuntimeProperty;

public abstract class AbstractDataSourceDomain {

    public void checkEntityPermission(UserContext userContext, Entity entity)
            throws NoEntityPermissionException, EntityPermissionServiceException {
        checkEntityPermission(userContext, entity, null);
    }

    public void checkEntityPermission(UserContext userContext, Entity entity, String owner)
            throws NoEntityPermissionException, EntityPermissionServiceException {
    }

    protected boolean isNeedRemoveNotExistedProperty(Entity local, Property notExistProp) {
        return true;
    }

    protected boolean isDataFieldUnique(UserContext userContext, RuntimeEntity runtimeEntity, RuntimeProperty property)
            throws AbstractSourceException {
        return false;
    }
}
