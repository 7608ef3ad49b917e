// Stand-in for the OpenCode SDK's event stream: the events the server publishes for a directory,
// in order; while none comes for the heartbeat interval (system property abi.opencode.heartbeatMs,
// default 10000) it yields a server.heartbeat event.
package com.kingdee.abi.ai.harness.oc.sdk.http;

import java.io.Closeable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SseEventStream implements Closeable {

    private static final String HEARTBEAT = "{\"type\":\"server.heartbeat\",\"properties\":{}}";

    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private final Runnable onClose;
    private volatile boolean closed;

    public SseEventStream(Runnable onClose) {
        this.onClose = onClose;
    }

    /** Called by the server for each event of the stream's directory. */
    public void offer(String data) {
        if (!closed) {
            queue.offer(data);
        }
    }

    public boolean hasNext() {
        return !closed;
    }

    public SseEvent next() {
        try {
            String data = queue.poll(Long.getLong("abi.opencode.heartbeatMs", 10000L), TimeUnit.MILLISECONDS);
            return closed ? null : new SseEvent(data != null ? data : HEARTBEAT);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            close();
            return null;
        }
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            onClose.run();
        }
    }

    public static class SseEvent {
        private final String data;

        public SseEvent(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }
}
