/*
 * Told by the engine when the host's ABI service nodes change, before tasks are distributed again.
 */
package kd.bos.mservice.abi.distribute;

import com.kingdee.abi.common.distribute.resource.IServerNodeChangedListener;
import com.kingdee.abi.util.LogUtil;

import java.util.List;

public class CosmicServerNodeChangedListener implements IServerNodeChangedListener {

	@Override
	public void onServerNodeChanged(List<String> serverNodes) {
		LogUtil.info("ABI service nodes changed: " + serverNodes);
	}
}
