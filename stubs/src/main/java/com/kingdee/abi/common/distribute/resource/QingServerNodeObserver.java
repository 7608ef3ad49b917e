// Stand-in for the BI engine's observer of the server nodes that tasks are distributed over.
package com.kingdee.abi.common.distribute.resource;

import java.util.List;

public abstract class QingServerNodeObserver {

    /** The nodes that run the module now. */
    public abstract List<String> getServerNodes();
}
