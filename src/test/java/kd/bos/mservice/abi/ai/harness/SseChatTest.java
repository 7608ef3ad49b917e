/*
 * Drives the platform SSE entry point against an embedded harness server. start seeds users and
 * subjects, starts the server and registers the chat service once. Each test then looks a service
 * up through ServiceInfoRepo and feeds it a JSON parameter string and a Collector. Most tests read
 * the collector right after the call, so they expect the events and the finish to be done by then;
 * the supersede test runs its calls on worker threads and waits on latches. Every call needs the
 * thread-bound RequestContext that user sets, and the idle and heartbeat properties are reset
 * around each test.
 */
package kd.bos.mservice.abi.ai.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.abi.ai.harness.oc.OpenCodeClientFactory;
import com.kingdee.abi.ai.harness.oc.control.HarnessControlClient;
import com.kingdee.abi.ai.harness.oc.control.HarnessControlEndpointResolver;
import com.kingdee.abi.ai.harness.oc.control.HarnessOperationResult;
import com.kingdee.abi.ai.harness.oc.embedded.EmbeddedHarnessServer;
import com.kingdee.abi.ai.harness.oc.embedded.OpenCodeServer;
import com.kingdee.abi.common.init.InitializeHelper;
import com.kingdee.abi.common.session.SessionUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.httpsse.service.SSEService;
import kd.ai.httpsse.service.ServiceInfoRepo;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mservice.abi.ai.common.sse.ABISSEService;

/** The platform's SSE call: the registered service looked up and run with an output that collects. */
class SseChatTest {

    /**
     * Services are looked up by their fully qualified class name.
     */
    private static final String SSE = ABISSEService.class.getName();

    /**
     * Records every pushed event and turns finish into a latch a test can wait on. The list is
     * copy-on-write because in the supersede test worker threads write to it while the test thread
     * polls it.
     */
    static class Collector implements SSEService.Output {
        final List<String> events = new CopyOnWriteArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);

        public void put(String data) {
            events.add(data);
        }

        public void finish() {
            finished.countDown();
        }

        /**
         * Reads messageContent.payload.properties.part.text from each event, drops events that
         * lack properties, part or text, and joins the rest with a pipe. For example, a connected
         * event plus parts with texts a and b give a|b.
         */
        String texts() {
            return events.stream().map(JSONObject::parseObject).map(e -> e.getJSONObject("messageContent"))
                    .map(m -> m.getJSONObject("payload").getJSONObject("properties"))
                    .filter(p -> p != null && p.getJSONObject("part") != null)
                    .map(p -> p.getJSONObject("part").getString("text")).filter(t -> t != null)
                    .collect(Collectors.joining("|"));
        }

        /**
         * Reads isFinish from the last event's messageContent; an empty event list throws
         * IndexOutOfBoundsException.
         */
        boolean lastIsFinish() {
            return JSONObject.parseObject(events.get(events.size() - 1)).getJSONObject("messageContent").getBooleanValue("isFinish");
        }
    }

    /**
     * Seeds user 1001 and two subjects, then blocks on join until the server has started before it
     * registers the chat service.
     */
    @BeforeAll
    static void start() {
        DB.update(DBRoute.base, "merge into t_user (fid, fname) key (fid) values (1001, 'Alice')", null);
        DB.update(DBRoute.base, "merge into t_user_profile (fuserid, fusername) key (fuserid) values (1001, 'alice')", null);
        DB.update(DBRoute.base, "merge into t_abi_subject (fid, fname, fdescription, fspaceid, fcreatorid) key (fid) values ('s1', 'Sales', 'sales rows', 'sp1', '2002')", null);
        DB.update(DBRoute.base, "merge into t_abi_subject (fid, fname, fdescription, fspaceid, fcreatorid) key (fid) values ('s2', 'Costs', 'cost rows', 'sp2', '2002')", null);
        // Only s1 is granted to user 1001; the permission precheck relies on s2 having no grant.
        DB.update(DBRoute.base, "insert into t_abi_subject_user (fsubjectid, fuserid) values ('s1', '1001')", null);
        EmbeddedHarnessServer.getInstance().startAsync().join();
        ABISSEService.register();
    }

    /**
     * The defaults of 30 idle heartbeats at 10 s keep normal turns from being cut short; the idle
     * test lowers both.
     */
    @BeforeEach
    void reset() {
        user();
        System.setProperty("abi.ai.harness.sse.maxIdle", "30");
        System.setProperty("abi.opencode.heartbeatMs", "10000");
    }

    @AfterEach
    void restore() {
        System.clearProperty("abi.ai.harness.sse.maxIdle");
        System.clearProperty("abi.opencode.heartbeatMs");
    }

    /**
     * Sets the context on the calling thread only, so worker threads call this themselves. Id 1001
     * matches the seeded grant, and tenant t1 begins the identity in replies.
     */
    static void user() {
        RequestContext rc = new RequestContext();
        rc.setCurrUserId(1001L);
        rc.setUserName("Alice");
        rc.setTenantId("t1");
        rc.setAccountId("acc1");
        RequestContext.set(rc);
    }

    private static Collector sse(String service, JSONObject params) {
        Collector out = new Collector();
        ServiceInfoRepo.current().lookup(service).service(params.toJSONString(), out);
        return out;
    }

    /**
     * Builds an insertion-ordered object from alternating key and value arguments; an odd count
     * throws on the missing value.
     */
    private static JSONObject params(Object... pairs) {
        JSONObject params = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /**
     * Creates a fresh session in user 1001's folder under the workspace root and returns its id.
     */
    private static String newSession() {
        return OpenCodeClientFactory.getClient().session()
                .create("t", OpenCodeServer.workspaceRoot().resolve("u1001").toString()).getString("id");
    }

    @Test
    void cbiChatStreamsTheAnswerThenFinish() throws Exception {
        InitializeHelper.initializeOnStart(); // registers ABIServiceImpl, whose llmCallback brings the model's answer
        // The second form is the same question, as Base64 of its UTF-8 bytes behind the &#base64#&
        // prefix; the test expects the same answer for both forms.
        for (String content : new String[]{"本月销售额是多少", "&#base64#&" + Base64.getEncoder().encodeToString("本月销售额是多少".getBytes(StandardCharsets.UTF_8))}) {
            Collector out = sse(SSE, params("sseType", "CBI_CHAT", "sessionId", "c1", "requestId", "r1", "content", content));
            assertEquals(0, out.finished.getCount());
            List<JSONObject> msgs = out.events.stream().map(JSONObject::parseObject).collect(Collectors.toList());
            JSONObject last = msgs.get(msgs.size() - 1);
            assertTrue(last.getBooleanValue("isFinish"));
            // CBI events are flat objects. Every event before the finish must have status true,
            // and their content pieces joined without a separator rebuild the answer.
            String answer = msgs.subList(0, msgs.size() - 1).stream().peek(m -> assertTrue(m.getBooleanValue("status")))
                    .map(m -> m.getString("content")).collect(Collectors.joining());
            assertEquals("关于「本月销售额是多少」：问题共 8 个字，1 个词。", answer);
        }
    }

    @Test
    void cbiChatWithoutContentStreamsTheErrorThenFinish() {
        Collector out = sse(SSE, params("sseType", "CBI_CHAT", "requestId", "r2"));
        // Missing content yields exactly two events: an error event and then the finish.
        assertEquals(2, out.events.size());
        JSONObject error = JSONObject.parseObject(out.events.get(0));
        assertFalse(error.getBooleanValue("status"));
        assertEquals("1000115", error.getString("errorCode"));
        assertTrue(error.getString("content").contains("prompt is empty"));
        assertTrue(JSONObject.parseObject(out.events.get(1)).getBooleanValue("isFinish"));
        // An extend given as a string instead of an object ends in code 100004 rather than the
        // empty-prompt error.
        Collector malformed = sse(SSE, params("sseType", "CBI_CHAT", "requestId", "r2", "extend", "x"));
        assertTrue(malformed.events.get(0).endsWith("100004系统异常"), malformed.events.toString());
    }

    @Test
    void abiChatTurnRelaysTheReplyAndEndsOnIdleWithItsObservation() {
        // A zero threshold marks every request as slow, so the slow-request line is logged as well
        // as the observation line.
        System.setProperty("abi.ai.sse.observe.slow.sseTotalMs", "0");
        System.setProperty("abi.ai.prompt.subject.enable", "true");
        System.setProperty("abi.ai.harness.identity.type", "UserName");
        System.setProperty("abi.ai.harness.signing.key", "k1");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Those lines are expected on System.err, which is captured here and restored in finally
        // even if the call throws.
        System.setErr(new PrintStream(log, true));
        Collector out;
        try {
            out = sse(SSE, params("sessionId", newSession(), "topicId", "s1", "requestId", "r3", "content", "show sales"));
        } finally {
            System.setErr(err);
            System.clearProperty("abi.ai.sse.observe.slow.sseTotalMs");
            System.clearProperty("abi.ai.prompt.subject.enable");
            System.clearProperty("abi.ai.harness.identity.type");
            System.clearProperty("abi.ai.harness.signing.key");
        }
        assertTrue(out.events.get(0).contains("server.connected"));
        // The reply echoes the question with its length (10 for show sales), the seeded
        // description of s1, the user name and an identity beginning t1/. The next check requires
        // that identity to read t1/token/u:token.
        assertTrue(out.texts().contains("You asked: \"show sales\" (10 characters). Subject: s1 (sales rows). User: Alice. Identity: t1/"), out.texts());
        assertTrue(out.texts().matches("(?s).*Identity: t1/[\\w-]+/u:[\\w-]+\\..*"), out.texts());
        assertTrue(out.lastIsFinish());
        assertEquals(0, out.finished.getCount());
        String lines = log.toString(StandardCharsets.UTF_8);
        assertTrue(lines.contains("[Query SSE Observation]") && lines.contains("r3"), lines);
        assertTrue(lines.contains("[Query SSE Slow Request]") && lines.contains("SSE Total Too Long"), lines);
    }

    @Test
    void abiChatQuestionStopsTheStreamAndTheReplyGoesOn() {
        String sid = newSession();
        // An either-or question makes the turn ask back: the stream stops with a question-tool
        // part as its last event.
        Collector asked = sse(SSE, params("sessionId", sid, "topicId", "s1", "content", "sales by region or by month"));
        JSONObject part = JSONObject.parseObject(asked.events.get(asked.events.size() - 1))
                .getJSONObject("messageContent").getJSONObject("payload").getJSONObject("properties").getJSONObject("part");
        assertEquals("question", part.getString("tool"));
        String questionId = OpenCodeClientFactory.getClient().question().list(null).stream()
                .filter(q -> sid.equals(q.getString("sessionID"))).findFirst().get().getString("id");
        // The answer goes in extend.replyQuestion, as one list of chosen labels per question. This
        // call has no content, yet the turn resumes and finishes.
        JSONObject extend = params("replyQuestion", params("questionId", questionId, "answers", List.of(List.of("by month"))));
        Collector replied = sse(SSE, params("sessionId", sid, "topicId", "s1", "extend", extend));
        assertTrue(replied.texts().contains("You chose: by month."), replied.texts());
        assertTrue(replied.lastIsFinish());
    }

    @Test
    void abiChatPrechecksAnswerWithoutOpeningAStream() {
        // Prechecks reply through the same output: a call with no sessionId, a subject without a
        // grant, and a /command, which is served for any session id.
        Collector missing = sse(SSE, params("content", "hi"));
        assertTrue(missing.texts().contains("sessionId is required"));
        Collector refused = sse(SSE, params("sessionId", newSession(), "topicId", "s2", "content", "show costs"));
        assertTrue(refused.texts().contains("Current user have no permission to access this subject."));
        assertTrue(refused.lastIsFinish());
        Collector status = sse(SSE, params("sessionId", "any", "content", "/command status"));
        assertTrue(status.texts().startsWith("Server status: state=RUNNING, ready=true, leader=true"), status.texts());
    }

    @Test
    void idleHeartbeatsEndAStreamAndANewerStreamSupersedesAnOlderOne() throws Exception {
        // Heartbeats every 100 ms with an idle limit of 2 let a listen-only call, one with no
        // content, end by itself after three events.
        System.setProperty("abi.opencode.heartbeatMs", "100");
        System.setProperty("abi.ai.harness.sse.maxIdle", "2");
        String sid = newSession();
        Collector idle = sse(SSE, params("sessionId", sid, "topicId", "s1"));
        assertEquals(3, idle.events.size(), idle.events.toString());

        Collector first = new Collector();
        // Each stream blocks its caller, so it runs on a thread that sets its own context. The
        // note prompt makes the turn raise a permission request, which leaves the session busy.
        Thread one = new Thread(() -> {
            user();
            ServiceInfoRepo.current().lookup(SSE).service(params("sessionId", sid, "topicId", "s1", "content", "note: buy milk").toJSONString(), first);
        });
        one.start();
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for that permission request before it opens a newer stream on the same
        // session.
        while (first.events.stream().noneMatch(e -> e.contains("permission.asked")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Collector second = new Collector();
        Thread two = new Thread(() -> {
            user();
            ServiceInfoRepo.current().lookup(SSE).service(params("sessionId", sid, "topicId", "s1").toJSONString(), second);
        });
        two.start();
        // The newer stream ends the older one but stays open itself while the session is busy. The
        // abort below then ends it with a finish.
        assertTrue(first.finished.await(5, TimeUnit.SECONDS), "older stream superseded");
        assertEquals(1, second.finished.getCount(), "busy session keeps the newer stream");
        OpenCodeClientFactory.getClient().session().abort(sid);
        assertTrue(second.finished.await(5, TimeUnit.SECONDS));
        assertTrue(second.lastIsFinish());
    }

    @Test
    void serverCommandsRunLocallyOrThroughTheControlEndpoint() {
        HarnessServerCommandExecutor executor = new HarnessServerCommandExecutor();
        assertEquals("server status", executor.status().getMessage());
        assertTrue(executor.reload().getMessage().startsWith("server configuration reloaded"));
        assertTrue(executor.restart().getStatus().isReady());

        // Naming another node as leader in the global session sends status through the control
        // endpoint, which completes with leader false.
        SessionUtil.getGlobalSessionImpl().put(EmbeddedHarnessServer.LEADER_KEY, "another-node");
        try {
            HarnessOperationResult remote = executor.status();
            assertTrue(remote.isCompleted());
            assertFalse(remote.getStatus().isLeader());
            // A resolver that always resolves null leaves no endpoint, so the command comes back
            // not completed, with the unavailable message.
            HarnessOperationResult none = new HarnessServerCommandExecutor(new HarnessControlClient(),
                    new HarnessControlEndpointResolver() {
                        @Override
                        public String resolve(String endpoint) {
                            return super.resolve(null);
                        }
                    }).status();
            assertFalse(none.isCompleted());
            assertEquals("remote Harness control endpoint is unavailable", none.getMessage());
        } finally {
            // Removing the leader entry and restarting hands leadership back to this node, as
            // checked after finally.
            SessionUtil.getGlobalSessionImpl().remove(EmbeddedHarnessServer.LEADER_KEY);
            executor.restart();
        }
        assertTrue(EmbeddedHarnessServer.getInstance().isLeader());
    }

    @Test
    void demoServiceRegistersItselfAndStreamsFourEvents() {
        // The demo service is found by class name without a register call in this test. Its four
        // events carry the types thinking, progress, result and finish, and the result includes
        // the question.
        Collector out = sse("kd.bos.mservice.abi.ai.common.sse.demo.DemoSSEService", params("question", "q1"));
        assertEquals(List.of("thinking", "progress", "result", "finish"), out.events.stream()
                .map(e -> JSONObject.parseObject(e).getString("type")).collect(Collectors.toList()));
        assertTrue(out.events.get(2).contains("q1"));
    }
}
