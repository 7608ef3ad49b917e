// Stand-in for the BI engine's harness interaction domain: answers the agent's pending question or
// permission request of a session, on the in-process OpenCode server.
package com.kingdee.abi.ai.harness.domain;

import java.util.List;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.abi.ai.harness.oc.OpenCodeClientFactory;
import com.kingdee.abi.ai.harness.oc.sdk.OpenCodeClient;
import com.kingdee.abi.ai.harness.oc.sdk.model.question.QuestionReplyParams;

public class HarnessInteractionDomain {

    private static OpenCodeClient.QuestionApi questions(String sessionId, String requestId) {
        OpenCodeClient.QuestionApi api = OpenCodeClientFactory.getClient().question();
        boolean pending = api.list(null).stream().anyMatch(
                (JSONObject q) -> q.getString("id").equals(requestId) && q.getString("sessionID").equals(sessionId));
        if (!pending) {
            throw new IllegalArgumentException("no pending request " + requestId + " in session " + sessionId);
        }
        return api;
    }

    public boolean replyQuestion(String sessionId, String requestId, List<List<String>> answers) {
        questions(sessionId, requestId).reply(requestId, QuestionReplyParams.builder().answers(answers).build());
        return true;
    }

    public boolean rejectQuestion(String sessionId, String requestId) {
        questions(sessionId, requestId).reject(requestId, null);
        return true;
    }

    /** reply: "once" or "always" grants, "reject" refuses. */
    public boolean replyPermission(String sessionId, String permissionId, String reply) {
        OpenCodeClient.QuestionApi api = questions(sessionId, permissionId);
        if ("once".equals(reply) || "always".equals(reply)) {
            api.reply(permissionId, QuestionReplyParams.builder().answers(List.of(List.of(reply))).build());
        } else if ("reject".equals(reply)) {
            api.reject(permissionId, null);
        } else {
            throw new IllegalArgumentException("unknown permission reply: " + reply);
        }
        return true;
    }
}
