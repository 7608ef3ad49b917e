/*
 * Wraps one platform SSE output with a deadline fixed when the object is built, so each put checks
 * the elapsed time before sending.
 */
package kd.bos.mservice.abi.ai.common.sse;

import kd.ai.httpsse.service.SSEService;

/**
 * 一条 SSE 流的发送端：put 发送一条事件，finish 结束流。
 * finish 可重复调用；结束后的 put 被丢弃；客户端断开或超时时 put 抛出异常。
 */
public class ABISSEIterator {

    private final SSEService.Output output;
    /**
     * Absolute time in epoch milliseconds; with the 180000 ms default, a stream opened at time T
     * accepts puts until T + 180000.
     */
    private final long deadline;
    private boolean finished;

    public ABISSEIterator(SSEService.Output output, long timeoutMillis) {
        this.output = output;
        this.deadline = System.currentTimeMillis() + timeoutMillis;
    }

    /**
     * Synchronized with finish, so no put can reach the output after finish has run.
     */
    public synchronized void put(String data) {
        if (finished) {
            return;
        }
        if (System.currentTimeMillis() > deadline) {
            // The stream is closed before the exception is thrown, so the client side ends even
            // though the caller fails.
            finish();
            throw new IllegalStateException("SSE stream timed out");
        }
        output.put(data);
    }

    public synchronized void finish() {
        if (!finished) {
            finished = true;
            output.finish();
        }
    }
}
