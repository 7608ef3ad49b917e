// Stand-in for the BI engine's fix of a source table model before data modelling: an entity
// without an alias is shown under its name.
package com.kingdee.abi.table.domain.process;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.data.model.designtime.AbstractEntity;
import com.kingdee.abi.data.model.designtime.SourceTableBox;

public final class SourceTableFixProcessor {

    private SourceTableFixProcessor() {
    }

    public static void fixForDataModeling(UserContext userContext, SourceTableBox box) {
        for (AbstractEntity entity : box.getEntities()) {
            if (entity.getAlias() == null || entity.getAlias().isEmpty()) {
                entity.setAlias(entity.getName());
            }
        }
    }
}
