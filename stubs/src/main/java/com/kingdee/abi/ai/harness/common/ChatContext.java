// Stand-in for the BI engine's harness ChatContext: the session, user and subject of a chat turn.
package com.kingdee.abi.ai.harness.common;

public class ChatContext {

    private String sessionId;
    private String userId;
    private String subjectId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }
}
