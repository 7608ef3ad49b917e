/*
 * Runs the status, restart and reload control commands for the embedded Harness server. Each
 * command is handled in process when this node's server is both ready and leader. Otherwise it
 * derives a remote control endpoint from the server's live endpoint, or from its published
 * endpoint when no live one exists, and sends the command through the control client. When no
 * endpoint can be derived, it returns a failed result that carries the local status.
 */
package kd.bos.mservice.abi.ai.harness;

import com.kingdee.abi.ai.harness.oc.control.HarnessControlClient;
import com.kingdee.abi.ai.harness.oc.control.HarnessControlEndpointResolver;
import com.kingdee.abi.ai.harness.oc.control.HarnessOperationResult;
import com.kingdee.abi.ai.harness.oc.embedded.EmbeddedHarnessServer;

/**
 * Harness 的控制命令执行器：
 *
 * <ul>
 *     <li>如果当前 ABI 节点持有就绪的 leader Harness，就在进程内直接处理。</li>
 *     <li>否则从 OpenCode 端点（或已发布的端点）派生远程控制端点，并通过控制客户端调用；
 *     无法派生时返回失败结果。</li>
 * </ul>
 */
public class HarnessServerCommandExecutor {
    private final HarnessControlClient controlClient;
    private final HarnessControlEndpointResolver endpointResolver;

    public HarnessServerCommandExecutor() {
        this(new HarnessControlClient(), new HarnessControlEndpointResolver());
    }

    /**
     * Package-private constructor so callers in this package can supply their own client and
     * resolver; the public one creates default instances.
     */
    HarnessServerCommandExecutor(HarnessControlClient controlClient,
            HarnessControlEndpointResolver endpointResolver) {
        this.controlClient = controlClient;
        this.endpointResolver = endpointResolver;
    }

    public HarnessOperationResult status() {
        EmbeddedHarnessServer server = EmbeddedHarnessServer.getInstance();
        // Both conditions are required; a ready follower or a leader that is not ready goes
        // through the remote path.
        if (server.isReady() && server.isLeader()) {
            return HarnessOperationResult.completed("server status", server.currentStatus());
        }
        String endpoint = resolveRemoteControlEndpoint(server);
        return endpoint == null ? unavailable(server) : controlClient.status(endpoint);
    }

    public HarnessOperationResult restart() {
        EmbeddedHarnessServer server = EmbeddedHarnessServer.getInstance();
        if (server.isReady() && server.isLeader()) {
            return server.restartFromControl();
        }
        String endpoint = resolveRemoteControlEndpoint(server);
        return endpoint == null ? unavailable(server) : controlClient.restart(endpoint);
    }

    public HarnessOperationResult reload() {
        EmbeddedHarnessServer server = EmbeddedHarnessServer.getInstance();
        if (server.isReady() && server.isLeader()) {
            return server.reloadFromControl();
        }
        String endpoint = resolveRemoteControlEndpoint(server);
        return endpoint == null ? unavailable(server) : controlClient.reload(endpoint);
    }

    /**
     * Only IllegalArgumentException from the resolver is turned into null; any other exception
     * propagates to the command caller.
     */
    private String resolveRemoteControlEndpoint(EmbeddedHarnessServer server) {
        String openCodeEndpoint = server.getEndpoint();
        if (openCodeEndpoint == null) {
            openCodeEndpoint = server.getPublishedEndpoint();
        }
        try {
            return endpointResolver.resolve(openCodeEndpoint);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private HarnessOperationResult unavailable(EmbeddedHarnessServer server) {
        return HarnessOperationResult.failed(
                "remote Harness control endpoint is unavailable", server.currentStatus());
    }
}
