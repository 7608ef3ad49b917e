/*
 * Drives the harness requests through AiChatServiceTest.call against an embedded agent server
 * started once for the class. Agent turns are asynchronous: prompt posts text straight to the
 * agent client, and settle polls the session detail until the agent is idle or waiting on a
 * request. Reading other users' sessions and managing the server both need a passcode, which the
 * tests supply as a system property.
 */
package kd.bos.mservice.abi.ai.harness;

import static kd.bos.mservice.abi.ai.chat.AiChatServiceTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.abi.ai.harness.oc.embedded.EmbeddedHarnessServer;
import com.kingdee.abi.filesystem.manager.model.TempFileType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.mservice.abi.ai.delegate.AiServiceDelegate;

/** /abi/aiChat.do: the harness session, interaction, file, feedback and server requests. */
class HarnessChatServiceTest {

    @BeforeAll
    static void start() {
        // join waits until the server has started, so every test finds it ready.
        EmbeddedHarnessServer.getInstance().startAsync().join();
        System.setProperty("abi.harness.passcode", "open-sesame");
    }

    @AfterAll
    static void restore() {
        // Clearing keeps the passcode from carrying into other test classes in the same JVM.
        System.clearProperty("abi.harness.passcode");
    }

    @BeforeEach
    void user() {
        // Each test starts as user 4001; several tests switch to their own user id to keep their
        // sessions apart.
        RequestContext rc = new RequestContext();
        rc.setCurrUserId(4001L);
        RequestContext.set(rc);
    }

    /**
     * Unlike data(), it returns the whole response so each caller picks its own path.
     */
    private static JSONObject ok(JSONObject response) {
        assertTrue(response.getBooleanValue("status"), response.toJSONString());
        return response;
    }

    private static String newSession(String title) throws Exception {
        return ok(call("createSession", "title", title, "subjectId", "s1")).getJSONObject("data").getString("id");
    }

    /** Waits until the agent has answered or asked: the session is idle or has a pending request. */
    private static JSONArray settle(String sid) throws Exception {
        // Polls at most 100 times, 20 ms apart, for about two seconds in all, then fails. The
        // questions array also holds pending permission requests, as the permission test reads its
        // request from it.
        for (int i = 0; i < 100; i++) {
            JSONObject detail = ok(call("getSessionDetail", "sessionId", sid)).getJSONObject("data");
            if ("idle".equals(detail.getString("status")) || !detail.getJSONArray("questions").isEmpty()) {
                return detail.getJSONArray("questions");
            }
            Thread.sleep(20);
        }
        throw new AssertionError("agent did not settle");
    }

    private static void prompt(String sid, String text) throws Exception {
        // Sends one text part without waiting for the answer, so settle must follow before reading
        // results.
        com.kingdee.abi.ai.harness.oc.OpenCodeClientFactory.getClient().session().promptAsync(sid,
                com.kingdee.abi.ai.harness.oc.sdk.model.session.SessionPromptParams.builder()
                        .parts(List.of(java.util.Map.of("type", "text", "text", text))).build());
    }

    @Test
    void sessionsAreCreatedListedSearchedAndEdited() throws Exception {
        // User 4005 is used only here, so the listing counts exactly the two sessions made below.
        RequestContext.get().setCurrUserId(4005L);
        String sid = newSession("Quarterly sales");
        newSession("Stock check");
        assertEquals(2, ok(call("listSessions")).getJSONArray("data").size());
        // The lower-case keyword finds "Quarterly sales", so the search ignores case.
        JSONObject page = ok(call("searchSessions", "keyword", "quarterly", "pageNo", "1", "pageSize", "10")).getJSONObject("data");
        assertEquals(1, page.getIntValue("total"));
        assertEquals("s1", ok(call("getSession", "sessionId", sid)).getJSONObject("data").getString("subjectId"));
        assertEquals("Q3 sales", ok(call("updateSessionTitle", "sessionId", sid, "title", "Q3 sales")).getJSONObject("data").getString("title"));
        assertEquals("s2", ok(call("updateSubjectId", "sessionId", sid, "subjectId", "s2")).getJSONObject("data").getString("subjectId"));
    }

    @Test
    void aSessionsMessagesAreListedAndRevertedBack() throws Exception {
        String sid = newSession("Turns");
        prompt(sid, "first question");
        settle(sid);
        prompt(sid, "second question");
        settle(sid);
        JSONArray messages = ok(call("getMessages", "sessionId", sid)).getJSONArray("data");
        // Each prompt gives a user message and an answer, four messages in all.
        assertEquals(4, messages.size());
        assertEquals("idle", ok(call("getSessionStatus", "sessionId", sid)).getJSONObject("data").getString("type"));
        // Index 2 is the second user message. Reverting to it removes it and its answer, leaving
        // 2.
        String second = messages.getJSONObject(2).getJSONObject("info").getString("id");
        ok(call("revertSession", "sessionId", sid, "messageID", second));
        assertEquals(2, ok(call("getMessages", "sessionId", sid)).getJSONArray("data").size());
        // The session is already idle, so abort reports false.
        assertFalse(ok(call("abortSession", "sessionId", sid)).getBooleanValue("data"));
    }

    @Test
    void anotherUsersSessionsNeedTheAccessPasscode() throws Exception {
        RequestContext.get().setCurrUserId(4006L);
        String sid = newSession("Mine");
        // As user 4002, without passcode access, reading or searching 4006's session fails.
        RequestContext.get().setCurrUserId(4002L);
        assertFalse(call("getSession", "sessionId", sid).getBooleanValue("status"));
        assertFalse(call("searchSessions", "userId", "4006").getBooleanValue("status"));
        // A wrong passcode is refused, and the right one lets the search find 4006's one session.
        assertFalse(call("updateSessionAccess", "enable", "true", "passcode", "guess").getBooleanValue("status"));
        ok(call("updateSessionAccess", "enable", "true", "passcode", "open-sesame"));
        assertEquals(1, ok(call("searchSessions", "userId", "4006")).getJSONObject("data").getIntValue("total"));
        // Access is switched off again before the test ends.
        ok(call("updateSessionAccess", "enable", "false"));
    }

    @Test
    void deletingASessionDeletesItsDashboards() throws Exception {
        String sid = newSession("Board");
        // A dashboard stored for the session must be gone once the session is deleted.
        String dashboard = AiServiceDelegate.getFileStore().createDashboard("s1", sid, "board");
        ok(call("deleteSession", "sessionId", sid));
        assertFalse(AiServiceDelegate.getFileStore().exists(dashboard));
        assertFalse(call("getSession", "sessionId", sid).getBooleanValue("status"));
    }

    @Test
    void aPendingQuestionIsListedThenRejected() throws Exception {
        String sid = newSession("Ask me");
        prompt(sid, "by region or by month");
        // The agent asks a question, and the id of its pending request is the one getQuestion
        // lists.
        String requestId = settle(sid).getJSONObject(0).getString("id");
        assertEquals(requestId, ok(call("getQuestion", "sessionId", sid)).getJSONArray("data").getJSONObject(0).getString("id"));
        ok(call("rejectQuestion", "sessionId", sid, "requestId", requestId));
        // After rejection, the session settles with no pending request, and the transcript holds
        // the refusal text.
        assertTrue(settle(sid).isEmpty());
        assertTrue(ok(call("getMessages", "sessionId", sid)).getJSONArray("data").toJSONString().contains("I will not go on with that"));
    }

    @Test
    void exportAsZipOrIntoAFolder(@TempDir Path dir) throws Exception {
        String sid = newSession("Export me");
        prompt(sid, "export question");
        settle(sid);
        // One real id and one missing id give one success and one failure.
        JSONObject zip = ok(call("exportOpenCodeSessionMessages", "sessionIds", sid + ",missing", "format", "zip")).getJSONObject("data");
        assertEquals(1, zip.getIntValue("successCount"));
        assertEquals(1, zip.getIntValue("failedCount"));
        // The zip lies under java.io.tmpdir, then abi.file.dir (default abi-files), temp and the
        // EXPORT type folder, and is named by exportUuid.
        Path zipFile = Path.of(System.getProperty("java.io.tmpdir"), System.getProperty("abi.file.dir", "abi-files"), "temp",
                TempFileType.EXPORT.name(), zip.getString("exportUuid"));
        try (ZipFile archive = new ZipFile(zipFile.toFile())) {
            assertTrue(new String(archive.getInputStream(archive.getEntry(sid + ".json")).readAllBytes()).contains("export question"));
            assertTrue(archive.getEntry("_failures.json") != null);
        }
        JSONObject folder = ok(call("exportOpenCodeSessionMessages", "sessionIds", sid, "exportPath", dir.toString())).getJSONObject("data");
        assertEquals(1, folder.getIntValue("successCount"));
        assertTrue(Files.readString(dir.resolve(sid + ".json")).contains("export question"));
        // A folder outside the allowed area is refused, and no file appears there.
        Path outside = Path.of("target", "export-outside").toAbsolutePath();
        assertFalse(call("exportOpenCodeSessionMessages", "sessionIds", sid, "exportPath", outside.toString()).getBooleanValue("status"));
        assertFalse(Files.exists(outside.resolve(sid + ".json")));
        // Without format or exportPath the call fails with the required-arguments message.
        assertEquals("exportPath and sessionIds are required", call("exportOpenCodeSessionMessages", "sessionIds", sid).getString("errorMsg"));
    }

    @Test
    void questionAndPermissionRepliesThenWorkspaceFilesAndFeedback() throws Exception {
        String sid = newSession("Interact");
        prompt(sid, "by region or by month");
        JSONObject question = settle(sid).getJSONObject(0);
        assertFalse(call("replyQuestion", "sessionId", "other", "requestId", question.getString("id")).getBooleanValue("status"));
        // Answers go as a nested JSON array; the agent's reply then echoes the chosen answer.
        ok(call("replyQuestion", "sessionId", sid, "requestId", question.getString("id"), "answers", JSONArray.parseArray("[[\"by month\"]]")));
        settle(sid);

        prompt(sid, "note: revenue up 5%");
        // This prompt makes the agent ask for permission, which is granted once.
        JSONObject permission = settle(sid).getJSONObject(0);
        ok(call("replyPermission", "sessionId", sid, "permissionId", permission.getString("id"), "reply", "once"));
        settle(sid);
        JSONArray messages = ok(call("getMessages", "sessionId", sid)).getJSONArray("data");
        assertTrue(messages.toJSONString().contains("You chose: by month."));

        JSONArray files = ok(call("listFileStatus", "sessionId", sid)).getJSONArray("data");
        assertTrue(files.stream().anyMatch(f -> "notes.md".equals(((JSONObject) f).getString("path"))));
        // notes.md holds the note text with a trailing newline.
        assertEquals("revenue up 5%\n", ok(call("readFileContent", "sessionId", sid, "filePath", "notes.md")).getJSONObject("data").getString("content"));
        // A path leading out of the workspace reads as not found.
        assertTrue(call("readFileContent", "sessionId", sid, "filePath", "../../etc/passwd").getString("errorMsg").startsWith("file not found"));

        String messageId = messages.getJSONObject(1).getJSONObject("info").getString("id");
        ok(call("messageFeedback", "sessionId", sid, "messageId", messageId, "status", "like", "content", "good"));
        // A second feedback on the same message replaces the first.
        ok(call("messageFeedback", "sessionId", sid, "messageId", messageId, "status", "dislike"));
        JSONObject feedbacks = ok(call("getMessageFeedbacks", "sessionId", sid)).getJSONObject("data");
        assertEquals("dislike", feedbacks.getJSONObject(messageId).getString("status"));

        JSONObject trace = ok(call("traceData", "sessionId", sid, "target", "by month", "forceRefresh", "true")).getJSONObject("data");
        // Tracing the chosen answer reports a tool trace whose source is the question.
        assertEquals("tool", trace.getString("traceType"));
        assertEquals("question", trace.getString("source"));
    }

    @Test
    void serverManagementBehindThePasscode() throws Exception {
        // Access starts unauthenticated, so management calls are refused with a fixed message.
        assertFalse(ok(call("getServerAccessState")).getJSONObject("data").getBooleanValue("authenticated"));
        assertEquals("server management authentication required", call("manageServer", "operation", "status").getString("errorMsg"));
        assertFalse(ok(call("updateServerAccess", "enable", "true", "passcode", "nope")).getJSONObject("data").getBooleanValue("authenticated"));
        // Only the configured passcode authenticates, after which status and restart succeed.
        assertTrue(ok(call("updateServerAccess", "enable", "true", "passcode", "open-sesame")).getJSONObject("data").getBooleanValue("authenticated"));
        assertTrue(ok(call("getServerAccessState")).getJSONObject("data").getBooleanValue("authenticated"));
        assertTrue(ok(call("manageServer", "operation", "status")).getJSONObject("data").getJSONObject("status").getBooleanValue("ready"));
        assertEquals("server restarted", ok(call("manageServer", "operation", "restart")).getJSONObject("data").getString("message"));
        // Operations other than status and restart are rejected.
        assertEquals("unknown server management operation", call("manageServer", "operation", "stop").getString("errorMsg"));
        // Disabling access resets the state to unauthenticated.
        assertFalse(ok(call("updateServerAccess", "enable", "false")).getJSONObject("data").getBooleanValue("authenticated"));
        assertFalse(ok(call("getServerAccessState")).getJSONObject("data").getBooleanValue("authenticated"));
    }
}
