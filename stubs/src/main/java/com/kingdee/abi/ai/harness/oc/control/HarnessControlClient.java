// Stand-in for the BI engine's harness control client: sends a control command to the harness node
// that serves the control endpoint (the nodes are in this process); a failed result when none does.
package com.kingdee.abi.ai.harness.oc.control;

import com.kingdee.abi.ai.harness.oc.embedded.EmbeddedHarnessServer;

public class HarnessControlClient {

    public HarnessOperationResult status(String endpoint) {
        EmbeddedHarnessServer node = EmbeddedHarnessServer.byControlEndpoint(endpoint);
        return node == null ? unreachable(endpoint) : HarnessOperationResult.completed("server status", node.currentStatus());
    }

    public HarnessOperationResult restart(String endpoint) {
        EmbeddedHarnessServer node = EmbeddedHarnessServer.byControlEndpoint(endpoint);
        return node == null ? unreachable(endpoint) : node.restartFromControl();
    }

    public HarnessOperationResult reload(String endpoint) {
        EmbeddedHarnessServer node = EmbeddedHarnessServer.byControlEndpoint(endpoint);
        return node == null ? unreachable(endpoint) : node.reloadFromControl();
    }

    private HarnessOperationResult unreachable(String endpoint) {
        return HarnessOperationResult.failed("control endpoint not reachable: " + endpoint, null);
    }
}
