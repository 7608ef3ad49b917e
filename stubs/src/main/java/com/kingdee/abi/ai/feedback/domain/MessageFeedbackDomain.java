// Stand-in for the BI engine's message feedback domain: the current user's feedback per message
// (table t_abi_message_feedback); a later feedback on a message replaces the earlier one.
package com.kingdee.abi.ai.feedback.domain;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.kingdee.abi.ai.feedback.model.MessageFeedbackInfo;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;

import kd.bos.context.RequestContext;

public class MessageFeedbackDomain {

    private final IDBExecutor dbExecutor;

    public MessageFeedbackDomain(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void setTransactionManagement(ITransactionManagement tx) {
    }

    public void saveFeedback(String sessionId, String messageId, String status, String content) throws SQLException {
        if (sessionId == null || messageId == null || status == null) {
            throw new IllegalArgumentException("sessionId, messageId and status are required");
        }
        dbExecutor.execute("MERGE INTO t_abi_message_feedback (fsessionid, fmessageid, fuserid, fstatus, fcontent, fmodifytime)"
                + " KEY (fsessionid, fmessageid, fuserid) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
                new Object[]{sessionId, messageId, String.valueOf(RequestContext.get().getCurrUserId()), status, content});
    }

    public Map<String, MessageFeedbackInfo> getFeedbacks(String sessionId) throws SQLException {
        return dbExecutor.query("SELECT fmessageid, fstatus, fcontent FROM t_abi_message_feedback WHERE fsessionid = ? AND fuserid = ?",
                new Object[]{sessionId, String.valueOf(RequestContext.get().getCurrUserId())}, rs -> {
                    Map<String, MessageFeedbackInfo> feedbacks = new LinkedHashMap<>();
                    while (rs.next()) {
                        feedbacks.put(rs.getString(1), new MessageFeedbackInfo(rs.getString(1), rs.getString(2), rs.getString(3)));
                    }
                    return feedbacks;
                });
    }
}
