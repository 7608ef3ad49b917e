// Stand-in for the BI engine's source that supplies linkage information.
package com.kingdee.abi.linkage;

import java.util.List;

import com.kingdee.abi.common.cache.LinkageContext;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.data.model.designtime.AbstractEntity;

public interface ILinkageSourceSupporter {

    void collectLinkageFormInfo(UserContext userContext, LinkageContext linkageContext, List<AbstractEntity> entities);
}
