// Stand-in for the BI engine's task distribution strategy: how the host's service nodes are watched.
package com.kingdee.abi.common.strategy.framework;

import com.kingdee.abi.common.distribute.resource.IServerNodeChangedListener;
import com.kingdee.abi.common.distribute.resource.QingServerNodeObserver;
import com.kingdee.abi.common.strategy.ICustomStrategy;

public interface ITaskDistributeStrategy extends ICustomStrategy {

    QingServerNodeObserver createServerNodeObserver();

    IServerNodeChangedListener getServerNodeListener();
}
