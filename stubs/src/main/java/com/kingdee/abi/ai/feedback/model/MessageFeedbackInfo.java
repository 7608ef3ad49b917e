// Stand-in for the BI engine's feedback on one message: like or dislike, with an optional comment.
package com.kingdee.abi.ai.feedback.model;

public class MessageFeedbackInfo {

    private final String messageId;
    private final String status;
    private final String content;

    public MessageFeedbackInfo(String messageId, String status, String content) {
        this.messageId = messageId;
        this.status = status;
        this.content = content;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }
}
