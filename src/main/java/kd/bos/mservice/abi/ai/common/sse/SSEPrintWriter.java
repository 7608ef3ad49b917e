/*
 * Turns PrintWriter output into SSE events: text builds up in a private StringWriter, and each
 * flush sends everything written since the previous flush as one event.
 */
package kd.bos.mservice.abi.ai.common.sse;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 写到 ABISSEIterator 的 PrintWriter：每次 flush 把已写入的文本作为一条 SSE 事件发出。
 */
public class SSEPrintWriter extends PrintWriter {

    private final ABISSEIterator iterator;
    private final StringWriter buffer;

    public SSEPrintWriter(ABISSEIterator iterator) {
        this(iterator, new StringWriter());
    }

    private SSEPrintWriter(ABISSEIterator iterator, StringWriter buffer) {
        super(buffer);
        this.iterator = iterator;
        this.buffer = buffer;
    }

    @Override
    public void flush() {
        String data;
        // Reading and clearing the buffer under the writer's own lock keeps a concurrent write
        // from landing between the two steps.
        synchronized (lock) {
            super.flush();
            data = buffer.toString();
            buffer.getBuffer().setLength(0);
        }
        // A flush with nothing written sends no event.
        if (!data.isEmpty()) {
            // Sent outside the lock, so a slow put doesn't block writers; a put that throws after
            // the timeout propagates out of flush.
            iterator.put(data);
        }
    }
}
