// Stand-in for the BI engine's entity error helper: the error state recorded on an entity.
package com.kingdee.abi.data.util;

import com.kingdee.abi.data.model.designtime.AbstractEntity;
import com.kingdee.abi.data.model.designtime.Entity;
import com.kingdee.abi.data.model.designtime.EntityErrorState;

public final class EntityErrorHelper {

    private EntityErrorHelper() {
    }

    public static EntityErrorState getErrorState(AbstractEntity entity) {
        return entity instanceof Entity && ((Entity) entity).getErrorInfo() != null
                ? ((Entity) entity).getErrorInfo().getErrorState() : null;
    }
}
