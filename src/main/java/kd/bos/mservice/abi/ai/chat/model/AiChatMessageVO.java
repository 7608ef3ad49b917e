/*
 * Carries one chat turn between the request and the streamed answer; AIMessageHelper copies
 * requestId, sessionId and content into each message it builds and turns error into the status
 * flag.
 */
package kd.bos.mservice.abi.ai.chat.model;

import java.util.Map;

/**
 * 一轮对话的消息：请求参数映射而来，content 先是问题，流式回答时是当前回答片段或错误信息。
 */
public class AiChatMessageVO {

    private String requestId;
    private String sessionId;
    private String content;
    /**
     * When true, every message AIMessageHelper builds from this object carries status false.
     */
    private boolean error;
    /**
     * Held as a mutable StringBuilder, so every holder of the same instance sees text appended to
     * it.
     */
    private StringBuilder history;
    private Map<String, Object> extend;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public StringBuilder getHistory() {
        return history;
    }

    public void setHistory(StringBuilder history) {
        this.history = history;
    }

    public Map<String, Object> getExtend() {
        return extend;
    }

    public void setExtend(Map<String, Object> extend) {
        this.extend = extend;
    }
}
