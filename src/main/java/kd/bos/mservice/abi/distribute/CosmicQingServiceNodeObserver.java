/*
 * Watches the host's service nodes that run the ABI module, for the engine's task distribution.
 */
package kd.bos.mservice.abi.distribute;

import com.kingdee.abi.common.distribute.resource.QingServerNodeObserver;

import java.util.Collections;
import java.util.List;

import kd.bos.instance.Instance;

public class CosmicQingServiceNodeObserver extends QingServerNodeObserver {

	@Override
	public List<String> getServerNodes() {
		return Collections.singletonList(Instance.getInstanceId());
	}
}
