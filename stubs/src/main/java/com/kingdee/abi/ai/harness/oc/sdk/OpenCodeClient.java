// Stand-in for the OpenCode SDK client: its session, event and question calls go to the in-process
// OpenCode server of the embedded harness, and fail while that server is not running.
package com.kingdee.abi.ai.harness.oc.sdk;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.abi.ai.harness.oc.embedded.EmbeddedHarnessServer;
import com.kingdee.abi.ai.harness.oc.embedded.OpenCodeServer;
import com.kingdee.abi.ai.harness.oc.sdk.http.SseEventStream;
import com.kingdee.abi.ai.harness.oc.sdk.model.question.QuestionReplyParams;
import com.kingdee.abi.ai.harness.oc.sdk.model.session.SessionPromptParams;
import com.kingdee.abi.ai.harness.oc.sdk.model.session.SessionStatus;

import java.util.List;
import java.util.Map;

public class OpenCodeClient {

    private static OpenCodeServer server() {
        if (!EmbeddedHarnessServer.getInstance().isReady()) {
            throw new IllegalStateException("OpenCode server is not running");
        }
        return OpenCodeServer.get();
    }

    public SessionApi session() {
        return new SessionApi();
    }

    public EventApi event() {
        return new EventApi();
    }

    public QuestionApi question() {
        return new QuestionApi();
    }

    public static class SessionApi {
        public JSONObject create(String title, String directory) {
            return server().createSession(title, directory);
        }

        public JSONObject get(String sessionId) {
            return server().getSession(sessionId);
        }

        public JSONObject update(String sessionId, String title) {
            return server().updateTitle(sessionId, title);
        }

        public boolean delete(String sessionId) {
            return server().deleteSession(sessionId);
        }

        public List<JSONObject> messages(String sessionId) {
            return server().getMessages(sessionId);
        }

        public boolean abort(String sessionId) {
            return server().abort(sessionId);
        }

        public JSONObject revert(String sessionId, String messageId, String partId) {
            return server().revert(sessionId, messageId, partId);
        }

        public void promptAsync(String sessionId, SessionPromptParams params) {
            server().prompt(sessionId, params);
        }

        public Map<String, SessionStatus> status(String directory) {
            return server().status(directory);
        }
    }

    public static class EventApi {
        public SseEventStream listStreaming(String directory) {
            return server().subscribe(directory);
        }
    }

    public static class QuestionApi {
        public List<JSONObject> list(String directory) {
            return server().pending(directory);
        }

        public void reply(String requestId, QuestionReplyParams params) {
            server().answer(requestId, params.getAnswers());
        }

        public void reject(String requestId, String directory) {
            server().answer(requestId, null);
        }
    }
}
