/*
 * Runtime entity for a union entity. It adds nothing to RuntimeEntity and passes every constructor
 * argument through unchanged.
 */
package kd.bos.mservice.abi.data.model;

import java.util.Set;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.data.model.designtime.AbstractSource;
import com.kingdee.abi.data.model.designtime.UnionEntity;
import com.kingdee.abi.data.model.runtime.RuntimeEntity;

/**
 * 联合实体的运行时实体
 */
public class BizUnionRuntimeEntity extends RuntimeEntity {

    public BizUnionRuntimeEntity(UnionEntity entity, Set<String> whiteProperties, AbstractSource source,
            UserContext userContext, String ownerId) {
        super(entity, whiteProperties, source, userContext, ownerId);
    }
}
