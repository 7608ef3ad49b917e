// Stand-in for the BI engine's harness server status: state, readiness, leadership, endpoint and
// resource use.
package com.kingdee.abi.ai.harness.oc.control;

import java.util.Map;

public class HarnessServerStatus {

    private final String state;
    private final boolean ready;
    private final boolean leader;
    private final String endpoint;
    private final Map<String, Object> resources;

    public HarnessServerStatus(String state, boolean ready, boolean leader, String endpoint, Map<String, Object> resources) {
        this.state = state;
        this.ready = ready;
        this.leader = leader;
        this.endpoint = endpoint;
        this.resources = resources;
    }

    public String getState() {
        return state;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isLeader() {
        return leader;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public Map<String, Object> getResources() {
        return resources;
    }
}
