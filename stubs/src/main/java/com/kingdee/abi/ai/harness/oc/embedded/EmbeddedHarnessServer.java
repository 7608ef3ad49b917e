// Stand-in for the BI engine's embedded harness server: runs the in-process OpenCode server. The
// first node to start becomes the leader (a key in the global session store) and publishes its
// endpoint there; control commands reach a node through its control endpoint.
package com.kingdee.abi.ai.harness.oc.embedded;

import com.kingdee.abi.ai.harness.oc.control.HarnessControlEndpointResolver;
import com.kingdee.abi.ai.harness.oc.control.HarnessOperationResult;
import com.kingdee.abi.ai.harness.oc.control.HarnessServerStatus;
import com.kingdee.abi.common.session.IGlobalSession;
import com.kingdee.abi.common.session.SessionUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class EmbeddedHarnessServer {

    public static final String LEADER_KEY = "abi.harness.leader";
    public static final String PUBLISHED_ENDPOINT_KEY = "abi.harness.endpoint";

    private static final EmbeddedHarnessServer INSTANCE = new EmbeddedHarnessServer();
    private static final Map<String, EmbeddedHarnessServer> CONTROL_ENDPOINTS = new ConcurrentHashMap<>();

    private final String nodeId = UUID.randomUUID().toString().substring(0, 8);
    private volatile String state = "STOPPED";
    private volatile long startedAt;
    private volatile long reloadedAt;
    private volatile boolean memoryWatch = true;

    private EmbeddedHarnessServer() {
    }

    public static EmbeddedHarnessServer getInstance() {
        return INSTANCE;
    }

    public static EmbeddedHarnessServer byControlEndpoint(String endpoint) {
        return CONTROL_ENDPOINTS.get(endpoint);
    }

    public void setMemoryWatch(boolean memoryWatch) {
        this.memoryWatch = memoryWatch;
    }

    public CompletableFuture<Void> startAsync() {
        state = "STARTING";
        return CompletableFuture.runAsync(this::start);
    }

    private synchronized void start() {
        IGlobalSession global = SessionUtil.getGlobalSessionImpl();
        global.putIfAbsent(LEADER_KEY, nodeId);
        String endpoint = "inproc://localhost/opencode/" + nodeId;
        if (isLeader()) {
            global.put(PUBLISHED_ENDPOINT_KEY, endpoint);
        }
        CONTROL_ENDPOINTS.put(new HarnessControlEndpointResolver().resolve(endpoint), this);
        startedAt = System.currentTimeMillis();
        state = "RUNNING";
    }

    public boolean isReady() {
        return "RUNNING".equals(state);
    }

    public boolean isLeader() {
        return nodeId.equals(SessionUtil.getGlobalSessionImpl().get(LEADER_KEY));
    }

    public String getEndpoint() {
        return isReady() ? "inproc://localhost/opencode/" + nodeId : null;
    }

    public String getPublishedEndpoint() {
        return SessionUtil.getGlobalSessionImpl().get(PUBLISHED_ENDPOINT_KEY);
    }

    public HarnessServerStatus currentStatus() {
        Map<String, Object> resources = new LinkedHashMap<>();
        Runtime runtime = Runtime.getRuntime();
        resources.put("cpu", runtime.availableProcessors());
        resources.put("memory", (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024) + "MB");
        resources.put("threads", Thread.activeCount());
        resources.put("uptime", isReady() ? System.currentTimeMillis() - startedAt : 0L);
        resources.put("memoryWatch", memoryWatch);
        return new HarnessServerStatus(state, isReady(), isLeader(), getEndpoint(), resources);
    }

    public synchronized HarnessOperationResult restartFromControl() {
        state = "STOPPED";
        start();
        return HarnessOperationResult.completed("server restarted", currentStatus());
    }

    public synchronized HarnessOperationResult reloadFromControl() {
        if (!isReady()) {
            return HarnessOperationResult.failed("server is not running", currentStatus());
        }
        reloadedAt = System.currentTimeMillis();
        return HarnessOperationResult.completed("server configuration reloaded at " + reloadedAt, currentStatus());
    }
}
