/*
 * Hands out a new node observer and a new node-change listener on every call, and identifies
 * itself by the strategy interface's name.
 */
package kd.bos.mservice.abi.distribute;

import com.kingdee.abi.common.distribute.resource.IServerNodeChangedListener;
import com.kingdee.abi.common.distribute.resource.QingServerNodeObserver;
import com.kingdee.abi.common.strategy.framework.ITaskDistributeStrategy;

public class CosmicTaskDistributeStrategyImpl implements ITaskDistributeStrategy {

	@Override
	public QingServerNodeObserver createServerNodeObserver() {
		return new CosmicQingServiceNodeObserver();
	}

	@Override
	public IServerNodeChangedListener getServerNodeListener() {
		return new CosmicServerNodeChangedListener();
	}

	@Override
	public String getId() {
		// The interface name identifies the strategy role, not this particular class.
		return ITaskDistributeStrategy.class.getName();
	}

}
