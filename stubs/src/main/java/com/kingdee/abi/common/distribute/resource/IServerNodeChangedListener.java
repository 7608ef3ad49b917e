// Stand-in for the BI engine's listener told when the set of server nodes changes.
package com.kingdee.abi.common.distribute.resource;

import java.util.List;

public interface IServerNodeChangedListener {

    void onServerNodeChanged(List<String> serverNodes);
}
