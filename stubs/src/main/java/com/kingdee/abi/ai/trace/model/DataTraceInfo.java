// Stand-in for the BI engine's data trace answer: where a piece of an answer came from.
package com.kingdee.abi.ai.trace.model;

public class DataTraceInfo {

    private final String sessionId;
    private final String target;
    private final String traceType;
    private final String source;
    private final String detail;

    public DataTraceInfo(String sessionId, String target, String traceType, String source, String detail) {
        this.sessionId = sessionId;
        this.target = target;
        this.traceType = traceType;
        this.source = source;
        this.detail = detail;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTarget() {
        return target;
    }

    /** tool (a tool call's output holds the target), message (only a message text does) or none. */
    public String getTraceType() {
        return traceType;
    }

    public String getSource() {
        return source;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        return traceType;
    }
}
