/*
 * Turns one chat request's JSON parameters into an adapter that decodes the user message, answers
 * "/command" requests and permission denials directly, and wraps each OpenCode SSE event in the
 * chat front end's message envelope. The constructor reads the current RequestContext and caches a
 * ChatContext built from the request. Callers are expected to run precheck first; a non-null
 * result is a finished reply. Each streamed event then goes through adaptResponse(event) and
 * shouldStopSSE. The heartbeat counter in idleCount carries state from one event to the next, so
 * one instance serves a single stream and its events are fed in arrival order.
 */
package kd.bos.mservice.abi.ai.harness;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.kingdee.abi.ai.harness.common.ChatContext;
import com.kingdee.abi.ai.harness.common.ChatContextHolder;
import com.kingdee.abi.ai.harness.domain.HarnessSessionDomain;
import com.kingdee.abi.ai.harness.domain.SubjectPermissionCheckDomain;
import com.kingdee.abi.ai.harness.oc.OpenCodeDirectoryResolver;
import com.kingdee.abi.ai.harness.oc.control.HarnessOperationResult;
import com.kingdee.abi.ai.harness.oc.control.HarnessServerStatus;
import com.kingdee.abi.ai.harness.oc.sdk.OpenCodeClient;
import com.kingdee.abi.ai.harness.oc.sdk.http.SseEventStream;
import com.kingdee.abi.ai.harness.oc.sdk.model.session.SessionStatus;
import com.kingdee.abi.ai.harness.oc.support.PathDesensitizer;
import com.kingdee.abi.ai.llm.LlmChatClient;
import com.kingdee.abi.util.LogUtil;
import com.kingdee.abi.util.StringUtils;
import com.kingdee.abi.util.SystemPropertyUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.mservice.abishared.common.db.DBExecutorImpl;
import kd.bos.url.UrlService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbiSSEAdapter {

    private static final Logger logger = LoggerFactory.getLogger(AbiSSEAdapter.class);
    /**
     * Content starting with this marker is treated as Base64 once the marker is removed; other
     * content is used as plain text.
     */
    private static final String BASE64_TAG = "&#base64#&";
    private static final String GROUP_ID = "harness-default";
    private static final String PARALLEL_RUN_ID = "harness-default";
    private static final String ASSISTANT_ID = "ChatBI-001";

    private static final String EVENT_SERVER_CONNECTED = "server.connected";
    private static final String EVENT_SERVER_HEARTBEAT = "server.heartbeat";
    private static final String EVENT_SESSION_ERROR = "session.error";
    private static final String EVENT_SESSION_STATUS = "session.status";
    private static final String EVENT_SESSION_IDLE = "session.idle";
    private static final String EVENT_MESSAGE_PART_UPDATED = "message.part.updated";
    private static final String TOOL_QUESTION = "question";

    private static final String STATUS_IDLE = "idle";
    private static final String STATUS_RUNNING = "running";

    private static final String SERVER_COMMAND_PREFIX = "/command";
    private static final String SERVER_COMMAND_STATUS = "status";
    private static final String SERVER_COMMAND_EXPORT = "export";
    private static final String SERVER_COMMAND_MODELTEST = "modeltest";

    /**
     * maxIdle is the number of consecutive heartbeats after which the live session status is
     * queried. logMod thins the event log after the first ten events.
     */
    private static final String KEY_SSE_MAX_IDLE = "abi.ai.harness.sse.maxIdle";
    private static final String KEY_SSE_LOG_MOD = "abi.ai.harness.sse.logMod";
    private static final Integer DEFAULT_SSE_MAX_IDLE = 30;
    private static final Integer DEFAULT_SSE_LOG_MOD = 10;

    private final String traceId;
    private final String userId;
    private final String message;
    private final JSONObject params;
    private final ChatContext context;
    private final OpenCodeClient client;
    /**
     * Counts consecutive heartbeats. It is reset by any non-heartbeat event and by a status check
     * that does not find the session idle.
     */
    private final AtomicInteger idleCount = new AtomicInteger(0);
    /**
     * Zero-based sequence number of received SSE events, used only to decide which events get
     * logged.
     */
    private final AtomicInteger sseEventCount = new AtomicInteger(0);
    /**
     * Starts as NOOP so adaptResponse can notify the observer without a null check.
     */
    private SseObservation observation = SseObservation.NOOP;

    /**
     * Needs a RequestContext on the calling thread for the trace and user ids. The message is
     * decoded here once, and the cached ChatContext carries the request's sessionId and topicId as
     * its session and subject.
     */
    public AbiSSEAdapter(JSONObject params, OpenCodeClient client) {
        RequestContext rc = RequestContext.get();
        this.traceId = rc.getTraceId();
        this.userId = String.valueOf(rc.getCurrUserId());

        this.params = params;
        this.message = decodeBase64Content(params.getString("content"));

        this.client = client;
        this.context = new ChatContext();
        this.context.setSessionId(getSessionId());
        this.context.setUserId(userId);
        this.context.setSubjectId(getSubjectId());
        ChatContextHolder.cacheContext(context);
    }

    public void setObservation(SseObservation observation) {
        // Passing null restores the no-op observer instead of storing null.
        this.observation = observation == null ? SseObservation.NOOP : observation;
    }

    public JSONObject getParams() {
        return params;
    }

    public String getSessionId() {
        return params.getString("sessionId");
    }

    public String getSubjectId() {
        return params.getString("topicId");
    }

    public String getMessage() {
        return message;
    }

    /**
     * A recognised server command short-circuits, so its reply is returned without any permission
     * check. An unrecognised or absent command falls through to checkPermission, where null means
     * the request may proceed.
     */
    public JSONObject precheck() {
        JSONObject result = doServerCommand();
        if (result != null) {
            return result;
        }
        return checkPermission();
    }

    public JSONObject getRepliedQuestion() {
        // Returns a new empty object whenever "extend" or "replyQuestion" is absent, so callers
        // never see null.
        return Optional.ofNullable(params.getJSONObject("extend")).map(m -> m.getJSONObject("replyQuestion")).orElse(new JSONObject());
    }

    public JSONArray getReportPatch() {
        // Yields an empty array unless extend.reportCommit.patch is present.
        return Optional.ofNullable(params.getJSONObject("extend")).map(m -> m.getJSONObject("reportCommit")).map(m -> m.getJSONArray("patch")).orElse(new JSONArray());
    }

    public String getExtraSystem() {
        // Yields null rather than an empty string when no extra system text is supplied.
        return Optional.ofNullable(params.getJSONObject("extend")).map(m -> m.getString("system")).orElse(null);
    }

    /**
     * Event data that fails to parse becomes a placeholder of type "unknown", so the stream keeps
     * going. The observer receives the raw payload alongside the wrapper, whose payload may be the
     * path-sanitised copy.
     */
    public JSONObject adaptResponse(SseEventStream.SseEvent event) {
        String eventData = event.getData();
        logSseEvent(eventData);

        JSONObject payload = parsePayload(eventData);
        JSONObject wrapper = adaptPayload(payload);
        observation.onEvent(getEventType(payload), payload, wrapper, System.currentTimeMillis());
        return wrapper;
    }

    /**
     * Builds a synthetic session.status event for the request's own session with type idle.
     * isFinishEvent then matches both the session id and the idle status, so the wrapper has
     * isFinish=true.
     */
    public JSONObject adaptSessionIdleResponse() {
        JSONObject status = new JSONObject(true);
        status.put("type", STATUS_IDLE);

        JSONObject properties = new JSONObject(true);
        properties.put("sessionID", getSessionId());
        properties.put("status", status);

        JSONObject payload = new JSONObject(true);
        payload.put("type", EVENT_SESSION_STATUS);
        payload.put("properties", properties);

        return adaptPayload(payload);
    }

    /**
     * Presents locally produced text as a message.part.updated event. Each call gets fresh random
     * message and part ids, so each reply shows up as a separate message. isFinish is false and no
     * path sanitising is applied.
     */
    public JSONObject adaptResponse(String message) {
        long now = System.currentTimeMillis();
        String sessionId = getSessionId();

        JSONObject part = new JSONObject(true);
        part.put("messageID", "msg_" + UUID.randomUUID());
        part.put("id", "prt_" + UUID.randomUUID());
        part.put("sessionID", sessionId);
        part.put("text", message);
        part.put("type", "text");

        JSONObject properties = new JSONObject(true);
        properties.put("part", part);
        properties.put("sessionID", sessionId);
        properties.put("time", now);

        JSONObject payload = new JSONObject(true);
        payload.put("type", EVENT_MESSAGE_PART_UPDATED);
        payload.put("properties", properties);

        JSONObject messageContent = new JSONObject(true);
        messageContent.put("groupId", GROUP_ID);
        messageContent.put("type", "agent");
        messageContent.put("content", "");
        messageContent.put("beginAskDate", now);
        messageContent.put("stream", true);
        messageContent.put("subChatType", "followUp");
        messageContent.put("requestId", params.getString("requestId"));
        messageContent.put("hasSuggest", false);
        messageContent.put("contentType", "text");
        messageContent.put("chatType", "insightAnalysis");
        messageContent.put("traceId", traceId != null ? traceId : "");
        messageContent.put("isFinish", false);
        messageContent.put("sessionId", getSessionId());
        messageContent.put("requeryId", "");
        messageContent.put("userId", userId);
        messageContent.put("assistantId", ASSISTANT_ID);
        messageContent.put("topicId", params.getString("topicId"));
        messageContent.put("stop", false);
        messageContent.put("createTime", now);
        messageContent.put("parallelRunId", PARALLEL_RUN_ID);
        messageContent.put("payload", payload);

        JSONObject wrapper = new JSONObject(true);
        wrapper.put("messageContent", messageContent);
        wrapper.put("status", true);
        return wrapper;
    }

    /**
     * The finish flag and session id are taken from the original payload before sanitising, so
     * desensitised paths cannot change them. When the event carries no session id, the request's
     * sessionId is used. beginAskDate and createTime share one timestamp.
     */
    private JSONObject adaptPayload(JSONObject payload) {
        String eventType = getEventType(payload);
        boolean finished = isFinishEvent(eventType, payload);
        String eventSessionId = extractSessionId(payload);

        // May return the same instance when sanitising changes nothing.
        JSONObject cleanPayload = sanitizePayloadPaths(payload);

        JSONObject messageContent = new JSONObject(true);
        long now = System.currentTimeMillis();
        messageContent.put("groupId", GROUP_ID);
        messageContent.put("type", "agent");
        messageContent.put("content", "");
        messageContent.put("beginAskDate", now);
        messageContent.put("stream", true);
        messageContent.put("subChatType", "followUp");
        messageContent.put("requestId", params.getString("requestId"));
        messageContent.put("hasSuggest", false);
        messageContent.put("contentType", "text");
        messageContent.put("chatType", "insightAnalysis");
        messageContent.put("traceId", traceId != null ? traceId : "");
        messageContent.put("isFinish", finished);
        messageContent.put("sessionId", eventSessionId != null ? eventSessionId : getSessionId());
        messageContent.put("requeryId", "");
        messageContent.put("userId", userId);
        messageContent.put("assistantId", ASSISTANT_ID);
        messageContent.put("topicId", params.getString("topicId"));
        messageContent.put("stop", false);
        messageContent.put("createTime", now);
        messageContent.put("parallelRunId", PARALLEL_RUN_ID);
        messageContent.put("payload", cleanPayload);

        JSONObject wrapper = new JSONObject(true);
        wrapper.put("messageContent", messageContent);
        wrapper.put("status", true);
        return wrapper;
    }

    public boolean isServerConnected(JSONObject adaptedMessage) {
        return EVENT_SERVER_CONNECTED.equals(getAdaptedEventType(adaptedMessage));
    }

    /**
     * The order matters: only the idle check changes state, and it runs only when the event is
     * neither a finish nor a pending question. Those two cases stop the stream without touching
     * idleCount.
     */
    public boolean shouldStopSSE(JSONObject adaptedMessage) {
        if (isFinish(adaptedMessage)) {
            return true;
        }
        if (isQuestionWaiting(adaptedMessage)) {
            return true;
        }

        return shouldStopIdleConnection(adaptedMessage);
    }

    /**
     * An action other than status, export or modeltest returns null, so the message falls through
     * to the permission check.
     */
    private JSONObject doServerCommand() {
        ServerCommand command = parseServerCommand();
        if (command == null) {
            return null;
        }
        if (SERVER_COMMAND_STATUS.equals(command.action)) {
            return statusOpenCode();
        }
        if (SERVER_COMMAND_EXPORT.equals(command.action)) {
            return exportOpenCodeSession(command.arguments);
        }
        if (SERVER_COMMAND_MODELTEST.equals(command.action)) {
            return testModelConnection();
        }
        return null;
    }

    /**
     * Only "/command" exactly, or "/command" followed by a space, counts, so "/commandx" is
     * ignored. The first word after the prefix is the action and the rest is the trimmed argument
     * string; for example "/command export ses_1" gives action "export" and arguments "ses_1". A
     * bare "/command" yields null. Matching is case-sensitive.
     */
    private ServerCommand parseServerCommand() {
        String command = Optional.ofNullable(message).orElse("").trim();
        if (!SERVER_COMMAND_PREFIX.equals(command) && !command.startsWith(SERVER_COMMAND_PREFIX + " ")) {
            return null;
        }

        String remaining = command.substring(SERVER_COMMAND_PREFIX.length()).trim();
        if (StringUtils.isEmpty(remaining)) {
            return null;
        }

        int firstSpace = remaining.indexOf(' ');
        if (firstSpace < 0) {
            return new ServerCommand(remaining, "");
        }
        return new ServerCommand(remaining.substring(0, firstSpace).trim(), remaining.substring(firstSpace + 1).trim());
    }

    private JSONObject statusOpenCode() {
        HarnessOperationResult result = new HarnessServerCommandExecutor().status();
        // Details are reported only when the operation completed with a status. Missing resource
        // keys are formatted as "null", and a null endpoint prints as empty.
        if (result.isCompleted() && result.getStatus() != null) {
            HarnessServerStatus server = result.getStatus();
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Server status: state=%s, ready=%s, leader=%s, endpoint=%s",
                    server.getState(), server.isReady(), server.isLeader(), Optional.ofNullable(server.getEndpoint()).orElse("")));
            Map<String, Object> usage = server.getResources();
            if (usage != null) {
                sb.append(String.format(", cpu=%s, memory=%s, threads=%s, uptime=%s",
                        usage.get("cpu"), usage.get("memory"), usage.get("threads"), usage.get("uptime")));
            }
            return adaptResponse(sb.toString());
        }
        return adaptResponse("Server status is unavailable: " + result.getMessage());
    }

    private JSONObject exportOpenCodeSession(String arguments) {
        // An empty argument exports the current request's session; otherwise the argument is taken
        // as the session id. The session id also becomes the download file name, with ".json"
        // appended.
        String sessionId = StringUtils.isEmpty(arguments) ? getSessionId() : arguments.trim();
        HarnessSessionDomain sessionDomain = new HarnessSessionDomain();
        sessionDomain.setDBExecutor(DBExecutorImpl.getInstance());
        String exportUuid = sessionDomain.exportSession(sessionId);
        String downloadUrl = String.format("%s/abi/downloadFile.do?isExport=true&exportUuid=%s&fileName=%s.json", UrlService.getDomainContextUrl(), exportUuid, sessionId);
        return adaptResponse(String.format("Session file exported, [click here](%s) to download.", downloadUrl));
    }

    private JSONObject testModelConnection() {
        // Failures become a reply text carrying the exception message instead of propagating to
        // the caller.
        try {
            String reply = LlmChatClient.fromOpenCodeEmbeddedConfig().ping();
            return adaptResponse("Model connection succeeded. reply: " + reply);
        } catch (Exception e) {
            logger.error("Model connection test failed", e);
            return adaptResponse("Model connection failed: " + e.getMessage());
        }
    }

    /**
     * Returns null when the user may access the subject (topicId). Otherwise it returns a ready
     * denial reply.
     */
    private JSONObject checkPermission() {
        SubjectPermissionCheckDomain domain = new SubjectPermissionCheckDomain(DBExecutorImpl.getInstance());
        if (!domain.hasPermission(userId, getSubjectId())) {
            return adaptResponse("Current user have no permission to access this subject.");
        }
        return null;
    }

    /**
     * Reads the isFinish flag that adaptPayload stored. A message without messageContent counts as
     * not finished.
     */
    private boolean isFinish(JSONObject adaptedMessage) {
        JSONObject messageContent = getMessageContent(adaptedMessage);
        return messageContent != null && messageContent.getBooleanValue("isFinish");
    }

    /**
     * True for a part update in this session whose tool is "question" with state.status "running".
     * The stream is stopped at that point.
     */
    private boolean isQuestionWaiting(JSONObject adaptedMessage) {
        JSONObject payload = getAdaptedPayload(adaptedMessage);
        if (!EVENT_MESSAGE_PART_UPDATED.equals(getEventType(payload))) {
            return false;
        }
        if (!isCurrentSession(payload)) {
            return false;
        }

        JSONObject part = getPart(payload);
        return TOOL_QUESTION.equals(part.getString("tool")) && STATUS_RUNNING.equals(getToolStatus(part));
    }

    // Stops only after enough consecutive heartbeats and once the server reports the session as idle
    private boolean shouldStopIdleConnection(JSONObject adaptedMessage) {
        // Any non-heartbeat event breaks the run, so the limit counts only uninterrupted
        // heartbeats.
        if (!isHeartbeat(adaptedMessage)) {
            idleCount.set(0);
            return false;
        }
        if (!heartbeatReachedLimit()) {
            return false;
        }
        return isSessionIdleByStatus();
    }

    public boolean isHeartbeat(JSONObject adaptedMessage) {
        return EVENT_SERVER_HEARTBEAT.equals(getAdaptedEventType(adaptedMessage));
    }

    private boolean heartbeatReachedLimit() {
        // The counter is incremented before the comparison, so with the default of 30 the 30th
        // consecutive heartbeat reaches the limit. The count is not reset on success, so every
        // later heartbeat also triggers a status query until something resets it. The property is
        // re-read on each call.
        return idleCount.incrementAndGet() >= SystemPropertyUtil.getInt(KEY_SSE_MAX_IDLE, DEFAULT_SSE_MAX_IDLE);
    }

    private boolean isSessionIdleByStatus() {
        // A failed query (null) resets the counter, so another full run of heartbeats is needed
        // before the next attempt. A session missing from the map is treated as idle. A session
        // present with any other status type resets the count and keeps the stream open.
        Map<String, SessionStatus> statuses = sessionStatus();
        if (statuses == null) {
            idleCount.set(0);
            return false;
        }

        SessionStatus status = statuses.get(getSessionId());
        if (status != null && !STATUS_IDLE.equals(status.getType())) {
            idleCount.set(0);
            return false;
        }
        return true;
    }

    private Map<String, SessionStatus> sessionStatus() {
        try {
            // The OpenCode directory is resolved from the session id. Any exception is logged and
            // turned into null for the caller.
            String directory = OpenCodeDirectoryResolver.resolve(getSessionId());
            return client.session().status(directory);
        } catch (Exception e) {
            LogUtil.error("Failed to query OpenCode session status, sessionId: " + getSessionId(), e);
            return null;
        }
    }

    private void logSseEvent(String eventData) {
        // Logs every event when logMod is 1 or less. Otherwise it logs sequence numbers 0 to 9,
        // then only multiples of logMod; with 10 that is 0–9, 10, 20, and so on. Unlike maxIdle,
        // this value is read per tenant.
        int seq = sseEventCount.getAndIncrement();
        int logMod = SystemPropertyUtil.getTenantInt(KEY_SSE_LOG_MOD, DEFAULT_SSE_LOG_MOD);
        if (logMod <= 1 || seq < 10 || seq % logMod == 0) {
            LogUtil.info("[SSE #" + seq + "] " + eventData);
        }
    }

    private String decodeBase64Content(String content) {
        // Null or empty input is returned as is, untrimmed.
        if (StringUtils.isEmpty(content)) {
            return content;
        }
        if (content.startsWith(BASE64_TAG)) {
            // replace removes every occurrence of the marker, not only the leading one. If
            // decoding fails, the marker-stripped text is kept.
            content = content.replace(BASE64_TAG, "");
            try {
                content = new String(Base64.getDecoder().decode(content.getBytes()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                // not Base64, keep the content as it is
            }
        }
        // Both decoded and plain content are trimmed.
        return content.trim();
    }

    private JSONObject parsePayload(String eventData) {
        try {
            return JSONObject.parseObject(eventData);
        } catch (Exception e) {
            logger.warn("Failed to parse SSE event data: {}", eventData, e);
            JSONObject payload = new JSONObject();
            payload.put("type", "unknown");
            payload.put("raw", eventData);
            return payload;
        }
    }

    private JSONObject getMessageContent(JSONObject adaptedMessage) {
        return Optional.ofNullable(adaptedMessage).map(m -> m.getJSONObject("messageContent")).orElse(null);
    }

    private JSONObject getAdaptedPayload(JSONObject adaptedMessage) {
        // A missing messageContent or payload yields an empty object, whose event type then reads
        // as "unknown".
        return Optional.ofNullable(getMessageContent(adaptedMessage)).map(m -> m.getJSONObject("payload")).orElse(new JSONObject());
    }

    private String getAdaptedEventType(JSONObject adaptedMessage) {
        return getEventType(getAdaptedPayload(adaptedMessage));
    }

    private String getEventType(JSONObject payload) {
        if (payload == null) {
            return "unknown";
        }
        String type = payload.getString("type");
        return type != null ? type : "unknown";
    }

    /**
     * Only session.error, session.status and session.idle can end the stream, and only for the
     * request's own session. session.status also needs status.type "idle"; for example, a status
     * of "busy" returns false.
     */
    private boolean isFinishEvent(String eventType, JSONObject payload) {
        boolean currentSession = isCurrentSession(payload);
        if (EVENT_SESSION_ERROR.equals(eventType)) {
            return currentSession;
        }
        if (EVENT_SESSION_STATUS.equals(eventType)) {
            String status = Optional.ofNullable(payload).map(m -> m.getJSONObject("properties")).map(m -> m.getJSONObject("status")).map(m -> m.getString("type")).orElse(null);
            return currentSession && STATUS_IDLE.equals(status);
        }
        if (EVENT_SESSION_IDLE.equals(eventType)) {
            return currentSession;
        }
        return false;
    }

    private JSONObject getPart(JSONObject payload) {
        return Optional.ofNullable(payload).map(m -> m.getJSONObject("properties")).map(m -> m.getJSONObject("part")).orElse(new JSONObject());
    }

    private String getToolStatus(JSONObject part) {
        return Optional.ofNullable(part.getJSONObject("state")).map(m -> m.getString("status")).orElse(null);
    }

    private boolean isCurrentSession(JSONObject payload) {
        // An absent event session id gives false, because the request's id is the receiver of
        // equals.
        return getSessionId().equals(extractSessionId(payload));
    }

    /**
     * Looks for the id in properties.sessionID, then properties.info.sessionID, then
     * properties.part.sessionID. The first non-null one wins.
     */
    private String extractSessionId(JSONObject payload) {
        if (payload == null) {
            return null;
        }
        JSONObject properties = payload.getJSONObject("properties");
        if (properties != null) {
            String sid = properties.getString("sessionID");
            if (sid != null) {
                return sid;
            }
            JSONObject info = properties.getJSONObject("info");
            if (info != null) {
                sid = info.getString("sessionID");
                if (sid != null) {
                    return sid;
                }
            }
            JSONObject part = properties.getJSONObject("part");
            if (part != null) {
                sid = part.getString("sessionID");
                if (sid != null) {
                    return sid;
                }
            }
        }
        return null;
    }

    /**
     * Sanitises by round-tripping through JSON text. If the text is unchanged, the same object is
     * returned. Otherwise it is re-parsed with OrderedField so key order is kept, and a re-parse
     * failure returns the original, unsanitised payload. A null payload becomes an empty object.
     */
    static JSONObject sanitizePayloadPaths(JSONObject payload) {
        if (payload == null) {
            return new JSONObject();
        }
        String json = payload.toJSONString();
        String sanitized = PathDesensitizer.sanitize(json);
        if (sanitized.equals(json)) {
            return payload;
        }
        try {
            return JSONObject.parseObject(sanitized, Feature.OrderedField);
        } catch (Exception e) {
            logger.warn("Failed to parse sanitized payload, returning original", e);
            return payload;
        }
    }

    /**
     * Immutable pair of the parsed command action and its remaining argument text, which is empty
     * when no argument follows.
     */
    private static class ServerCommand {
        private final String action;
        private final String arguments;

        private ServerCommand(String action, String arguments) {
            this.action = action;
            this.arguments = arguments;
        }
    }

}
