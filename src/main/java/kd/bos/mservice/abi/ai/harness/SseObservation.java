/*
 * Collects timing, event, tool, retry and outcome metrics for one streamed query request and
 * writes them as single-line log records. A caller gets an instance from create, stamps request
 * phases with the mark methods, passes every stream event to onEvent, and finally calls emit,
 * which writes slow-request records for breached thresholds and then one summary. All metrics live
 * in mutable instance fields shared by the mark methods, the event handlers and the log builders.
 * A timestamp left at zero means "not reached" and turns every duration built from it into -1.
 * Stage records and periodic in-progress snapshots are switched by system properties, and
 * observation failures are counted and rate-limited rather than thrown.
 */
package kd.bos.mservice.abi.ai.harness;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.abi.util.LogUtil;
import com.kingdee.abi.util.SystemPropertyUtil;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Query SSE observation point.
 *
 * <p>This class records timing, event, and result metrics for one query SSE
 * request. Event handling and log emission are best-effort: failures are
 * caught, counted and logged through
 * {@link #safeLogObserveError(String, Exception, long)} instead of being
 * thrown to the caller.
 *
 * <p>Object lifecycle is one query request:
 * {@code create(params) -> markRequestIn -> onEvent -> mark* -> emit}.
 * The instance carries request-scoped correlation metadata. It is expected to
 * be used within one request handling flow and is not a long-lived singleton.
 *
 * <pre>
 * Key definitions:
 * - Request In:
 *   - set by markRequestIn(); request-scoped diagnostics start here.
 * - listStreamMs:
 *   - time between markBeforeListStream() and markAfterListStream().
 * - promptSubmitMs:
 *   - time between markBeforePrompt() and markAfterPrompt().
 * - First Event:
 *   - first observed event of any type, including server.* events.
 * - First Business Event:
 *   - first event that is not a server.* event.
 * - requestToFirstTextMs:
 *   - Request In to the first model-visible text event.
 * - promptToFirstTextMs:
 *   - prompt submission to the first model-visible text event.
 * - serverTtftMs:
 *   - same value as promptToFirstTextMs.
 * - sseTotalMs:
 *   - Request In to Finish.
 * - closeMs:
 *   - Finish to markCloseDone().
 * </pre>
 */
public class SseObservation {

    /**
     * Keys read through SystemPropertyUtil. The global switch is read in create and the in-flight
     * keys in the constructor. The stage flag and the slow thresholds are read again on every
     * emitStage or emitSlowLogs call, so changing them takes effect while a request is running.
     */
    public static final String KEY_ENABLED = "abi.ai.sse.observe.enabled";
    public static final String KEY_STAGE_ENABLED = "abi.ai.sse.observe.stage.enabled";
    public static final String KEY_INFLIGHT_ENABLED = "abi.ai.sse.observe.inflight.enabled";
    public static final String KEY_INFLIGHT_FIRST_MS = "abi.ai.sse.observe.inflight.firstMs";
    public static final String KEY_INFLIGHT_INTERVAL_MS = "abi.ai.sse.observe.inflight.intervalMs";
    public static final String KEY_SLOW_SERVER_TTFT_MS = "abi.ai.sse.observe.slow.serverTtftMs";
    public static final String KEY_SLOW_FIRST_BUSINESS_MS = "abi.ai.sse.observe.slow.firstBusinessMs";
    public static final String KEY_SLOW_MAX_EVENT_GAP_MS = "abi.ai.sse.observe.slow.maxEventGapMs";
    public static final String KEY_SLOW_TOOL_DURATION_MS = "abi.ai.sse.observe.slow.toolDurationMs";
    public static final String KEY_SLOW_SSE_TOTAL_MS = "abi.ai.sse.observe.slow.sseTotalMs";

    /**
     * A metric must be strictly greater than its threshold to be logged, so a TTFT of exactly
     * 30000 ms produces no slow record. The event-gap threshold also gates the business-gap and
     * retry-delay slow records.
     */
    private static final int DEFAULT_SLOW_SERVER_TTFT_MS = 30000;
    private static final int DEFAULT_SLOW_FIRST_BUSINESS_MS = 30000;
    private static final int DEFAULT_SLOW_MAX_EVENT_GAP_MS = 60000;
    private static final int DEFAULT_SLOW_TOOL_DURATION_MS = 30000;
    private static final int DEFAULT_SLOW_SSE_TOTAL_MS = 300000;

    /**
     * With these defaults observation is on, stage records are off, and in-progress snapshots
     * start once 60000 ms have elapsed since Request In, then repeat at most once every 60000 ms.
     */
    private static final boolean DEFAULT_ENABLED = true;
    private static final boolean DEFAULT_STAGE_ENABLED = false;
    private static final boolean DEFAULT_INFLIGHT_ENABLED = true;
    private static final int DEFAULT_INFLIGHT_FIRST_MS = 60000;
    private static final int DEFAULT_INFLIGHT_INTERVAL_MS = 60000;

    /**
     * The summary prefix is shared by summary, stage, in-progress and observation-error records;
     * slow records use their own prefix so they can be searched separately.
     */
    private static final String SUMMARY_PREFIX = "[Query SSE Observation]";
    private static final String SLOW_PREFIX = "[Query SSE Slow Request]";

    /**
     * Event types are matched exactly with equals. The heartbeat type is compared inline in
     * doOnEvent, and any type starting with "server." is treated as infrastructure rather than
     * business.
     */
    private static final String EVENT_SERVER_CONNECTED = "server.connected";
    private static final String EVENT_SESSION_STATUS = "session.status";
    private static final String EVENT_SESSION_ERROR = "session.error";
    private static final String EVENT_MESSAGE_PART_UPDATED = "message.part.updated";
    private static final String EVENT_MESSAGE_PART_DELTA = "message.part.delta";

    /**
     * A question tool part in the running state is read as a follow-up pause. The retry status
     * drives retry counting and delay tracking.
     */
    private static final String TOOL_QUESTION = "question";
    private static final String STATUS_RUNNING = "running";
    private static final String STATUS_COMPLETED = "completed";
    private static final String STATUS_ERROR = "error";
    private static final String STATUS_RETRY = "retry";

    /**
     * Upper bound on stored free text such as provider messages, retry reasons and tool error
     * text, applied after line breaks are turned into spaces.
     */
    private static final int SUMMARY_TEXT_LIMIT = 200;

    /**
     * Outcome printed in the summary via getText. emitSummary prints STREAM_END when no outcome
     * was set.
     */
    public enum Result {
        SUCCESS("Success"),
        FOLLOW_UP_PAUSE("Follow-up Paused"),
        STREAM_END("Stream Ended"),
        EXCEPTION("Exception");

        private final String text;

        Result(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * No-op implementation. Used when observation is disabled or creation fails.
     */
    public static final SseObservation NOOP = new NoopSseObservation();

    /**
     * Correlation values repeated in every record. For a real instance requestId is never empty,
     * because the constructor generates one when none is supplied.
     */
    private final String requestId;
    private final String sessionId;
    private final String topicId;
    /**
     * In-progress settings are fixed at construction, unlike the stage flag and the slow
     * thresholds.
     */
    private final boolean inflightEnabled;
    private final int inflightFirstMs;
    private final int inflightIntervalMs;

    /**
     * Epoch-millisecond phase stamps, where zero means the phase has not happened. tFirstEvent,
     * tFirstBusiness, tFirstText and tFinish are written once and then kept; tLastInflightLog
     * holds the time of the latest snapshot.
     */
    private long tRequestIn;
    private long tParseDone;
    private long tBeforeListStream;
    private long tAfterListStream;
    private long tBeforePrompt;
    private long tAfterPrompt;
    private long tFirstEvent;
    private long tFirstBusiness;
    private long tFirstText;
    private long tFinish;
    private long tCloseDone;
    private long tLastInflightLog;

    /**
     * eventCount includes every event, heartbeatCount only heartbeats, and businessEventCount only
     * non-empty types that do not start with "server.". maxBusinessGapAtMs starts at -1 and holds
     * elapsed time since Request In at the moment the largest business gap ended.
     */
    private long eventCount;
    private long heartbeatCount;
    private long businessEventCount;
    private long maxEventGapMs;
    private long maxBusinessGapMs;
    private long maxBusinessGapAtMs = -1L;

    // Tool execution tracking.
    private long toolCallCount;
    private long toolErrorCount;
    /**
     * Stays -1 until a completed or failed tool reports a usable start and end pair.
     */
    private long maxToolDurationMs = -1L;
    private String lastEventType = "";
    private String lastToolName = "";
    private String lastToolErrorName = "";
    private String lastToolErrorSummary = "";
    /**
     * The maxBusinessGapAfter fields hold the type, tool and status of the business event just
     * before the largest business gap, so the log shows what the stream had last done before it
     * stalled.
     */
    private String maxToolName = "";
    private String maxBusinessGapAfterEvent = "";
    private String maxBusinessGapAfterTool = "";
    private String maxBusinessGapAfterStatus = "";
    /**
     * Last non-empty status type from a session.status event that belongs to this session or
     * carries no session id.
     */
    private String finalOpenCodeStatus = "";
    private String lastServerEventType = "";
    private boolean serverConnected;
    private boolean promptSubmitted;
    /**
     * Tool parts can arrive in several updates, so these sets make each tool id count once per
     * status. Because the sets are separate, one id can be counted once as completed and once as
     * failed.
     */
    private final Set<String> completedToolIds = new HashSet<>();
    private final Set<String> failedToolIds = new HashSet<>();

    // Model retry tracking.
    private long retryCount;
    /**
     * lastRetryAttempt stays -1 until a retry status arrives. The delay fields stay -1 until a
     * retry status carries a positive next time.
     */
    private int lastRetryAttempt = -1;
    private long lastRetryDelayMs = -1L;
    private long maxRetryDelayMs = -1L;
    private String lastRetryReason = "";
    /**
     * Reason already printed by a snapshot, so later snapshots repeat it only when it changes.
     */
    private String lastInflightRetryReason = "";
    /**
     * Zero until the first event or first business event; gap logic uses this zero to skip the
     * first measurement.
     */
    private long lastEventAt;
    private long lastBusinessEventAt;
    private String lastBusinessEventType = "";
    private String lastBusinessToolName = "";
    private String lastBusinessStatusType = "";
    // Answer Delta Chars.
    private long answerDeltaChars;
    /**
     * answerDeltaChars adds up the lengths of text deltas. maxTextPartChars only keeps the longest
     * text carried by a single part update, because part updates are compared rather than added.
     */
    private long maxTextPartChars;

    // Result markers.
    private Result result;

    // Exception metadata.
    private String exceptionType = "";
    /**
     * Provider fields are filled only from session.error events, while exceptionType and
     * exceptionSummary can also come from markException.
     */
    private String exceptionSummary = "";
    private String providerStatusCode = "";
    private String providerErrorName = "";
    private String providerErrorMessage = "";
    private String providerEventId = "";

    // Observation-layer exception count.
    private long observeErrorCount;

    /**
     * Used only for NOOP. Ids are empty and in-progress logging is off, and no system property is
     * read.
     */
    private SseObservation() {
        this.requestId = "";
        this.sessionId = "";
        this.topicId = "";
        this.inflightEnabled = false;
        this.inflightFirstMs = DEFAULT_INFLIGHT_FIRST_MS;
        this.inflightIntervalMs = DEFAULT_INFLIGHT_INTERVAL_MS;
    }

    // ================= 创建 =================

    /**
     * Creates an observation instance bound to the current request parameters.
     *
     * @param params SSE request parameters such as {@code requestId},
     *               {@code topicId}, and {@code sessionId}; may be {@code null}
     * @return active observation instance when observation is enabled;
     *         NOOP when observation is disabled or creation fails
     */
    public static SseObservation create(JSONObject params) {
        // A failure in the property read or the constructor is logged with count 1, which always
        // passes the rate limit. NOOP is returned instead, so callers never receive null.
        try {
            return isEnabled() ? new SseObservation(params) : NOOP;
        } catch (Exception e) {
            safeLogObserveError("create", e, 1);
            return NOOP;
        }
    }

    /**
     * Creates an observation instance and extracts query request metadata. The
     * fields are used as stable business correlation IDs across all log stages.
     *
     * @param params SSE request parameters containing request and session
     *               identifiers; may be {@code null}
     */
    public SseObservation(JSONObject params) {
        // A missing or empty requestId is replaced by "obs_" plus the first eight characters of a
        // random UUID, so every record of this request can still be joined by one id.
        String rid = params != null ? params.getString("requestId") : null;
        this.requestId = (rid != null && !rid.isEmpty()) ? rid
                : "obs_" + UUID.randomUUID().toString().substring(0, 8);
        this.sessionId = params != null ? nullToEmpty(params.getString("sessionId")) : "";
        this.topicId = params != null ? nullToEmpty(params.getString("topicId")) : "";
        this.inflightEnabled = SystemPropertyUtil.getBoolean(KEY_INFLIGHT_ENABLED, DEFAULT_INFLIGHT_ENABLED);
        this.inflightFirstMs = SystemPropertyUtil.getInt(KEY_INFLIGHT_FIRST_MS, DEFAULT_INFLIGHT_FIRST_MS);
        // The interval is clamped to at least 1000 ms, so a configured 200 becomes 1000. The
        // first-snapshot delay is not clamped: a value of 0 or below lets snapshots start from the
        // first event.
        this.inflightIntervalMs = Math.max(1000,
                SystemPropertyUtil.getInt(KEY_INFLIGHT_INTERVAL_MS, DEFAULT_INFLIGHT_INTERVAL_MS));
    }

    // ================= 标记方法 =================

    /**
     * Marks SSE request arrival.
     */
    public void markRequestIn() {
        // Anchor for firstEventMs, firstBusinessMs, requestToFirstTextMs, sseTotalMs and
        // in-progress elapsed time. It must be called before events arrive; stamps that fall
        // earlier than it make diff return -1.
        tRequestIn = now();
        emitStage("Request In");
    }

    /**
     * Marks completion of request parameter parsing.
     */
    public void markParseDone() {
        tParseDone = now();
    }

    /**
     * Marks the start of listStream opening.
     */
    public void markBeforeListStream() {
        tBeforeListStream = now();
    }

    /**
     * Marks listStream opening completion.
     */
    public void markAfterListStream() {
        tAfterListStream = now();
        // Prints -1 when markBeforeListStream was not called first.
        emitStage("listStream Done", "listStreamMs=" + this.listStreamMs());
    }

    /**
     * Marks the start of prompt submission.
     */
    public void markBeforePrompt() {
        tBeforePrompt = now();
    }

    /**
     * Marks prompt submission completion.
     */
    public void markAfterPrompt() {
        tAfterPrompt = now();
        // Reported as a flag in both the summary and the in-progress snapshots.
        promptSubmitted = true;
        // promptToFirstTextMs and serverTtftMs measure from this stamp, not from markBeforePrompt.
        emitStage("Prompt Submitted", "promptSubmitMs=" + this.promptSubmitMs());
    }

    /**
     * Marks the finish of the current SSE event loop. Only the first call counts.
     */
    public void markFinish() {
        // The zero check keeps the first finish time, so a later call from another path neither
        // lengthens sseTotalMs nor shortens closeMs.
        if (tFinish == 0) {
            tFinish = now();
        }
    }

    /**
     * Marks final SSE resource cleanup.
     */
    public void markCloseDone() {
        // No guard here: each call overwrites the stamp, so the last call sets closeMs.
        tCloseDone = now();
    }

    /**
     * Marks the result as successful.
     */
    public void markSuccess() {
        // The explicit markers overwrite any outcome, including EXCEPTION. Only the event-driven
        // path in observeResult leaves EXCEPTION in place.
        this.result = Result.SUCCESS;
    }

    /**
     * Marks that the flow is waiting for user follow-up input and was not fully closed.
     */
    public void markFollowUpPause() {
        this.result = Result.FOLLOW_UP_PAUSE;
    }

    /**
     * Marks that the SSE stream ended without an explicit success or exception signal.
     */
    public void markStreamEnd() {
        this.result = Result.STREAM_END;
    }

    /**
     * Marks an exceptional result.
     *
     * @param t exception; may be {@code null}
     */
    public void markException(Throwable t) {
        this.result = Result.EXCEPTION;
        // With a null throwable the result is still EXCEPTION, but type and summary keep their
        // earlier values, which may come from a session.error event.
        if (t != null) {
            this.exceptionType = t.getClass().getSimpleName();
            String m = t.getMessage();
            // Cut to 200 characters here without removing line breaks. Line breaks are replaced
            // later, when the summary is built.
            this.exceptionSummary = m == null ? "" : (m.length() > SUMMARY_TEXT_LIMIT ? m.substring(0, SUMMARY_TEXT_LIMIT) : m);
        }
    }

    // ================= 事件观测（主入口） =================

    /**
     * Records one normalized OpenCode SSE event. This is the single aggregation
     * entry point used to calculate event counts, gaps, time-to-first-text,
     * tool duration, retry delay, follow-up pause, and completion metrics.
     *
     * @param eventType normalized event type
     * @param payload original OpenCode event payload, containing fields such as
     *                {@code sessionID}, {@code status}, {@code part}, and
     *                text delta data; may be {@code null}
     * @param adaptedMessage adapted message whose {@code messageContent} may
     *                       carry {@code isFinish}; may be {@code null}
     * @param now observation timestamp in epoch milliseconds
     */
    public void onEvent(String eventType, JSONObject payload, JSONObject adaptedMessage, long now) {
        // Any aggregation error is counted and logged, never rethrown, so event delivery
        // continues. Fields already updated before the failure keep their new values.
        try {
            doOnEvent(eventType, payload, adaptedMessage, now);
        } catch (Exception e) {
            recordObserveError("onEvent", e);
        }
    }

    private void doOnEvent(String eventType, JSONObject payload, JSONObject adaptedMessage, long now) {
        // Counting, server tracking, status and result handling run for every event, heartbeats
        // included, before the first-event and gap logic.
        eventCount++;
        lastEventType = eventType == null ? "" : eventType;
        observeServerEvent(eventType);
        observeSessionStatus(eventType, payload, now);
        observeResult(eventType, payload, adaptedMessage);

        // First Event
        if (tFirstEvent == 0) {
            // The first event of any type fixes this stamp. The now argument is compared with
            // stamps from System.currentTimeMillis, so the caller must supply times on the same
            // clock.
            tFirstEvent = now;
            emitStage("First Event",
                    "eventType=" + nullToEmpty(eventType) + " firstEventMs=" + this.firstEventMs());
        }

        // Event Gap
        if (lastEventAt > 0) {
            // The gap covers all events, heartbeats included. For example, events at 1000, 1500
            // and 4000 give gaps of 500 and 2500, so maxEventGapMs becomes 2500.
            long eventGap = now - lastEventAt;
            if (eventGap > maxEventGapMs) {
                maxEventGapMs = eventGap;
            }
        }
        // -1 for the very first event, which has no predecessor. The value is passed only to the
        // in-progress snapshot.
        long currentEventGapMs = lastEventAt > 0 ? now - lastEventAt : -1L;
        lastEventAt = now;

        // Heartbeats are counted and may trigger a snapshot, but they never touch business timers,
        // so a steady heartbeat cannot hide a stalled model.
        if ("server.heartbeat".equals(eventType)) {
            heartbeatCount++;
            emitInflightIfDue(now, currentEventGapMs);
            return;
        }
        // Other server.* events, and null or empty types, also stop here after the snapshot check.
        if (!isBusinessEvent(eventType)) {
            emitInflightIfDue(now, currentEventGapMs);
            return;
        }
        businessEventCount++;

        if (tFirstBusiness == 0) {
            tFirstBusiness = now;
            emitStage("First Business Event",
                    "eventType=" + nullToEmpty(eventType) + " firstBusinessMs=" + this.firstBusinessMs());
        }
        // Example: Request In at 500 and business events at 2000 and 9000 give a gap of 7000 and
        // maxBusinessGapAtMs of 8500. The after fields take the type, tool and status of the 2000
        // event, because the last-business fields are updated only below this check.
        if (lastBusinessEventAt > 0) {
            long businessGap = now - lastBusinessEventAt;
            if (businessGap > maxBusinessGapMs) {
                maxBusinessGapMs = businessGap;
                maxBusinessGapAtMs = diff(tRequestIn, now);
                maxBusinessGapAfterEvent = lastBusinessEventType;
                maxBusinessGapAfterTool = lastBusinessToolName;
                maxBusinessGapAfterStatus = lastBusinessStatusType;
            }
        }

        // Tool Execution & Answer Delta Chars
        this.accumulateTextAndTool(eventType, payload, now);
        // Updated after the gap check and the text and tool accumulation, so the next gap is
        // attributed to this event.
        lastBusinessEventAt = now;
        lastBusinessEventType = nullToEmpty(eventType);
        lastBusinessToolName = this.extractEventToolName(payload);
        lastBusinessStatusType = this.extractEventStatusType(payload);
        // Runs last so the snapshot already reflects this event's counters and timers.
        emitInflightIfDue(now, currentEventGapMs);
    }

    private void observeServerEvent(String eventType) {
        // The last server.* type is always recorded. serverConnected is never reset once
        // server.connected has been seen.
        if (eventType == null || !eventType.startsWith("server.")) {
            return;
        }
        lastServerEventType = eventType;
        if (EVENT_SERVER_CONNECTED.equals(eventType)) {
            serverConnected = true;
        }
    }

    private void observeSessionStatus(String eventType, JSONObject payload, long now) {
        if (!EVENT_SESSION_STATUS.equals(eventType)) {
            return;
        }
        // Only an explicit mismatch between the event's session id and this request's session id
        // is ignored. Events without an id, or a request without a session id, are accepted.
        if (!isCurrentSessionOrUnknown(payload)) {
            return;
        }
        JSONObject status = extractSessionStatus(payload);
        if (status == null) {
            return;
        }

        String statusType = status.getString("type");
        // A missing or empty type keeps the previous final status.
        if (statusType != null && !statusType.isEmpty()) {
            finalOpenCodeStatus = statusType;
        }

        if (!STATUS_RETRY.equals(statusType)) {
            return;
        }
        retryCount++;
        // fastjson's getIntValue gives 0 when attempt is absent, so a retry without an attempt
        // number shows 0 rather than -1.
        lastRetryAttempt = status.getIntValue("attempt");
        lastRetryReason = limitText(status.getString("message"), SUMMARY_TEXT_LIMIT);
        // next is treated as the epoch-millisecond time of the next attempt. The delay is next
        // minus now, clamped at zero: next 105000 with now 100000 gives 5000. A missing or
        // non-positive next still counts the retry but leaves both delay fields unchanged.
        Long next = status.getLong("next");
        if (next == null || next <= 0) {
            return;
        }
        long delay = Math.max(0L, next - now);
        lastRetryDelayMs = delay;
        if (delay > maxRetryDelayMs) {
            maxRetryDelayMs = delay;
        }
    }

    private void observeResult(String eventType, JSONObject payload, JSONObject adaptedMessage) {
        // Once EXCEPTION is set, events can no longer change the result; only the explicit mark
        // methods can replace it.
        if (result == Result.EXCEPTION) {
            return;
        }

        if (EVENT_SESSION_ERROR.equals(eventType)) {
            observeSessionError(payload);
            return;
        }
        // A finish flag sets SUCCESS even after FOLLOW_UP_PAUSE. A running question tool sets the
        // pause only while no result has been recorded yet.
        if (isFinished(adaptedMessage)) {
            result = Result.SUCCESS;
            return;
        }
        if (result == null && this.isQuestionWaiting(eventType, payload)) {
            result = Result.FOLLOW_UP_PAUSE;
        }
    }

    private void observeSessionError(JSONObject payload) {
        // The result is set before the error details are read, so a session.error without
        // properties or error still ends as EXCEPTION, with placeholder type and summary.
        result = Result.EXCEPTION;
        JSONObject error = Optional.ofNullable(payload)
                .map(m -> m.getJSONObject("properties"))
                .map(m -> m.getJSONObject("error")).orElse(null);
        if (error == null) {
            exceptionType = "SessionError";
            exceptionSummary = EVENT_SESSION_ERROR;
            return;
        }
        JSONObject data = error.getJSONObject("data");
        // The name falls back to the error's type. The status code and message prefer the nested
        // data object over the error object. All text is stripped of line breaks and capped.
        providerErrorName = limitText(firstNonEmpty(error.getString("name"), error.getString("type")), SUMMARY_TEXT_LIMIT);
        providerStatusCode = readStatusCode(error, data);
        providerErrorMessage = limitText(firstNonEmpty(data != null ? data.getString("message") : null,
                error.getString("message")), SUMMARY_TEXT_LIMIT);
        providerEventId = extractEventId(data != null ? data.getString("responseBody") : null);
        // If the provider gave no name or message, the generic placeholders keep exceptionType and
        // exceptionSummary non-empty.
        exceptionType = firstNonEmpty(providerErrorName, "SessionError");
        exceptionSummary = firstNonEmpty(providerErrorMessage, EVENT_SESSION_ERROR);
    }

    private static String readStatusCode(JSONObject error, JSONObject data) {
        // The code may be a number or a string; String.valueOf prints either one, so a numeric 429
        // becomes "429".
        Object code = data != null ? data.get("statusCode") : null;
        if (code == null && error != null) {
            code = error.get("statusCode");
        }
        return code == null ? "" : String.valueOf(code);
    }

    /**
     * Returns the trimmed text between the first "event_id:" marker and the next "-->". If there
     * is none it stops at the next newline, and otherwise at the end of the body. For example,
     * "event_id: abc -->" yields "abc". It returns an empty string when the body is empty or the
     * marker is absent.
     */
    private static String extractEventId(String responseBody) {
        if (responseBody == null || responseBody.isEmpty()) {
            return "";
        }
        String prefix = "event_id:";
        int start = responseBody.indexOf(prefix);
        if (start < 0) {
            return "";
        }
        start += prefix.length();
        int end = responseBody.indexOf("-->", start);
        if (end < 0) {
            end = responseBody.indexOf('\n', start);
        }
        if (end < 0) {
            end = responseBody.length();
        }
        return limitText(responseBody.substring(start, end).trim(), SUMMARY_TEXT_LIMIT);
    }

    /**
     * Reads the {@code isFinish} flag from the adapted message's
     * {@code messageContent}.
     */
    private boolean isFinished(JSONObject adaptedMessage) {
        // A missing adapted message, missing messageContent or absent flag all count as not
        // finished.
        JSONObject msg = Optional.ofNullable(adaptedMessage)
                .map(m -> m.getJSONObject("messageContent")).orElse(null);
        return msg != null && msg.getBooleanValue("isFinish");
    }

    /**
     * Treats a running question tool as a valid follow-up pause.
     */
    private boolean isQuestionWaiting(String eventType, JSONObject payload) {
        if (!EVENT_MESSAGE_PART_UPDATED.equals(eventType)) {
            return false;
        }
        // Stricter than the status check: an unknown session id, or an empty id on this request,
        // never counts as a pause.
        if (!isCurrentSession(payload)) {
            return false;
        }
        JSONObject part = Optional.ofNullable(payload)
                .map(m -> m.getJSONObject("properties"))
                .map(m -> m.getJSONObject("part"))
                .orElse(new JSONObject());
        String status = Optional.ofNullable(part.getJSONObject("state"))
                .map(m -> m.getString("status")).orElse(null);
        return TOOL_QUESTION.equals(part.getString("tool")) && STATUS_RUNNING.equals(status);
    }

    /**
     * Checks whether the event sessionId matches the current request session.
     * This prevents follow-up questions on other sessions from polluting the
     * current summary.
     */
    private boolean isCurrentSession(JSONObject payload) {
        String eventSessionId = extractSessionId(payload);
        // When this request has no session id, nothing matches.
        return !sessionId.isEmpty() && sessionId.equals(eventSessionId);
    }

    private boolean isCurrentSessionOrUnknown(JSONObject payload) {
        String eventSessionId = extractSessionId(payload);
        return sessionId.isEmpty() || eventSessionId == null || sessionId.equals(eventSessionId);
    }

    private String extractSessionId(JSONObject payload) {
        JSONObject properties = payload != null ? payload.getJSONObject("properties") : null;
        if (properties == null) {
            return null;
        }
        String value = properties.getString("sessionID");
        // sessionID is preferred; sessionId is used only when the first key is absent.
        return value != null ? value : properties.getString("sessionId");
    }

    private JSONObject extractSessionStatus(JSONObject payload) {
        return Optional.ofNullable(payload)
                .map(m -> m.getJSONObject("properties"))
                .map(m -> m.getJSONObject("status")).orElse(null);
    }

    private JSONObject extractPart(JSONObject payload) {
        return Optional.ofNullable(payload)
                .map(m -> m.getJSONObject("properties"))
                .map(m -> m.getJSONObject("part")).orElse(null);
    }

    private String extractEventToolName(JSONObject payload) {
        JSONObject part = extractPart(payload);
        return part == null ? "" : nullToEmpty(part.getString("tool"));
    }

    /**
     * Uses the session status type first, then the tool part state status, and otherwise an empty
     * string. The result is stored as the last business status for gap attribution.
     */
    private String extractEventStatusType(JSONObject payload) {
        JSONObject status = extractSessionStatus(payload);
        if (status != null) {
            return nullToEmpty(status.getString("type"));
        }
        JSONObject part = extractPart(payload);
        if (part == null) {
            return "";
        }
        return Optional.ofNullable(part.getJSONObject("state"))
                .map(m -> nullToEmpty(m.getString("status"))).orElse("");
    }

    /**
     * Accumulates text growth and completed/error tool event status directly from
     * the OpenCode SSE payload, so that the summary reflects the full stream.
     */
    private void accumulateTextAndTool(String eventType, JSONObject payload, long now) {
        // A null payload adds no text or tool metrics, although the event was already counted.
        if (payload == null) {
            return;
        }

        // message.part.delta -> answerDeltaChars
        if (EVENT_MESSAGE_PART_DELTA.equals(eventType)) {
            JSONObject props = payload.getJSONObject("properties");
            // Only deltas whose field is "text" count toward answer length and first text; deltas
            // for other fields are ignored.
            if (props != null && "text".equals(props.getString("field"))) {
                String delta = props.getString("delta");
                if (delta != null && !delta.isEmpty()) {
                    // The first non-empty text delta stamps first text before its length is added.
                    this.markFirstText(now, delta.length(), eventType);
                    answerDeltaChars += delta.length();
                }
            }
            return;
        }

        // message.part.updated -> text part / tool part
        if (!EVENT_MESSAGE_PART_UPDATED.equals(eventType)) {
            return;
        }
        JSONObject part = extractPart(payload);
        if (part == null) {
            return;
        }
        String type = part.getString("type");
        // Text parts set first text and the longest part length but are not added to
        // answerDeltaChars, so the two counters never double count.
        if ("text".equals(type)) {
            String text = part.getString("text");
            if (text != null && !text.isEmpty()) {
                this.markFirstText(now, text.length(), eventType);
                if (text.length() > maxTextPartChars) {
                    maxTextPartChars = text.length();
                }
            }
            return;
        }
        if ("tool".equals(type)) {
            String status = Optional.ofNullable(part.getJSONObject("state"))
                    .map(m -> m.getString("status")).orElse(null);
            if (STATUS_COMPLETED.equals(status)) {
                String toolId = extractToolId(payload, part);
                // A repeated id drops the whole update, so neither the tool name nor the duration
                // is read again for a tool already counted.
                if (!completedToolIds.add(toolId)) {
                    return;
                }
                toolCallCount++;
                String tool = part.getString("tool");
                // lastToolName changes only for completed tools that have a name; failed tools go
                // to lastToolErrorName instead.
                if (tool != null && !tool.isEmpty()) {
                    lastToolName = tool;
                }
                this.observeToolDuration(part, tool);
                return;
            }
            if (STATUS_ERROR.equals(status)) {
                String toolId = extractToolId(payload, part);
                if (!failedToolIds.add(toolId)) {
                    return;
                }
                toolErrorCount++;
                // Failed tools also feed the duration maximum, so maxToolName can name a tool that
                // ended in error.
                String tool = nullToEmpty(part.getString("tool"));
                lastToolErrorName = tool;
                lastToolErrorSummary = limitText(this.extractToolError(part), SUMMARY_TEXT_LIMIT);
                this.observeToolDuration(part, tool);
            }
        }
    }

    private void observeToolDuration(JSONObject part, String toolName) {
        JSONObject time = Optional.ofNullable(part.getJSONObject("state"))
                .map(m -> m.getJSONObject("time")).orElse(null);
        if (time == null) {
            return;
        }
        // A missing start or end, or an end earlier than the start, is skipped. A strict
        // greater-than keeps the first tool when two durations are equal.
        Long start = time.getLong("start");
        Long end = time.getLong("end");
        if (start == null || end == null || end < start) {
            return;
        }
        long duration = end - start;
        if (duration > maxToolDurationMs) {
            maxToolDurationMs = duration;
            maxToolName = nullToEmpty(toolName);
        }
    }

    private String extractToolError(JSONObject part) {
        return Optional.ofNullable(part.getJSONObject("state"))
                .map(m -> m.getString("error")).orElse("");
    }

    /**
     * server.* events are infrastructure events and must not be used to judge
     * whether the answer, tool call, retry, or long gap belongs to the model/tool flow.
     */
    private boolean isBusinessEvent(String eventType) {
        // Null and empty types are neither server events nor business events; they are counted
        // only in eventCount.
        return eventType != null && !eventType.isEmpty() && !eventType.startsWith("server.");
    }

    /**
     * Prefers an identity carried by the part or its properties (id/call/part).
     * If none exists, the tool name plus the hash of the part JSON is used as
     * a fallback key for de-duplication.
     */
    private String extractToolId(JSONObject payload, JSONObject part) {
        JSONObject properties = payload != null ? payload.getJSONObject("properties") : null;
        // Candidates are tried in order, part fields before properties fields, and the first
        // non-empty one wins. firstNonEmpty returns null when every candidate is empty, which
        // sends control to the fallback.
        String id = firstNonEmpty(
                part.getString("id"),
                part.getString("callId"),
                part.getString("callID"),
                part.getString("toolCallId"),
                part.getString("tool_call_id"),
                part.getString("partID"),
                properties != null ? properties.getString("partID") : null,
                properties != null ? properties.getString("callId") : null,
                properties != null ? properties.getString("callID") : null,
                properties != null ? properties.getString("toolCallId") : null,
                properties != null ? properties.getString("tool_call_id") : null);
        if (id != null) {
            return id;
        }
        String tool = nullToEmpty(part.getString("tool"));
        // The fallback key is the tool name, "#" and the hex hash of the part JSON. Identical
        // update bodies collapse into one key, but any change in the body, such as a new end time,
        // produces a new key and is counted again.
        return tool + "#" + Integer.toHexString(part.toJSONString().hashCode());
    }

    private void markFirstText(long now, int textLength, String eventType) {
        // Only the first text stamp and its stage record count; later text events return at once.
        if (tFirstText != 0) {
            return;
        }
        tFirstText = now;
        // All three durations are taken at this moment. promptToFirstTextMs is -1 when the prompt
        // has not been marked yet.
        emitStage("First Text",
                "eventType=" + nullToEmpty(eventType)
                        + " serverTtftMs=" + this.serverTtftMs()
                        + " requestToFirstTextMs=" + this.requestToFirstTextMs()
                        + " promptToFirstTextMs=" + this.promptToFirstTextMs()
                        + " textLength=" + textLength);
    }

    // ================= 计算方法（getter） =================

    /**
     * Time spent opening listStream.
     */
    public long listStreamMs() {
        return diff(tBeforeListStream, tAfterListStream);
    }

    /**
     * Time spent submitting the prompt.
     */
    public long promptSubmitMs() {
        return diff(tBeforePrompt, tAfterPrompt);
    }

    /**
     * First Event = Request In -> first SSE event, including server.connected.
     */
    public long firstEventMs() {
        return diff(tRequestIn, tFirstEvent);
    }

    /**
     * First Business Event = Request In -> first non server.* event. This
     * separates connection delay from model/tool output.
     */
    public long firstBusinessMs() {
        return diff(tRequestIn, tFirstBusiness);
    }

    /**
     * Request In -> first model-visible text event.
     */
    public long requestToFirstTextMs() {
        return diff(tRequestIn, tFirstText);
    }

    /**
     * Prompt Submitted -> first model-visible text event.
     */
    public long promptToFirstTextMs() {
        // -1 when text arrives before markAfterPrompt, because diff rejects a reversed order.
        return diff(tAfterPrompt, tFirstText);
    }

    /**
     * Server-side Time To First Token; same value as promptToFirstTextMs.
     */
    public long serverTtftMs() {
        return this.promptToFirstTextMs();
    }

    /**
     * Request In -> Finish.
     */
    public long sseTotalMs() {
        return diff(tRequestIn, tFinish);
    }

    /**
     * Finish -> Stream Close.
     */
    public long closeMs() {
        // -1 until both markFinish and markCloseDone have run, with the close after the finish.
        return diff(tFinish, tCloseDone);
    }

    private long elapsedMs(long now) {
        return diff(tRequestIn, now);
    }

    private long lastBusinessAgeMs(long now) {
        // -1 before any business event, because lastBusinessEventAt is still zero.
        return diff(lastBusinessEventAt, now);
    }

    private static long diff(long from, long to) {
        // Returns -1 when either end is zero or when to is earlier than from. For example,
        // diff(1000, 1600) is 600, while diff(1000, 0) and diff(1600, 1000) are both -1. Every
        // reported duration goes through here, so -1 in a log means missing or out of order.
        return (from == 0 || to == 0 || to < from) ? -1L : to - from;
    }

    /**
     * Emits slow logs and summary. Failures are counted and logged, not thrown,
     * so SSE delivery is not affected.
     */
    public void emit() {
        // Separate try blocks ensure that a failure while writing slow records still lets the
        // summary be written. Nothing blocks a second emit, which would log everything again.
        try {
            this.emitSlowLogs();
        } catch (Exception e) {
            recordObserveError("emitSlowLogs", e);
        }
        try {
            this.emitSummary();
        } catch (Exception e) {
            recordObserveError("emitSummary", e);
        }
    }

    /**
     * Emits independent slow-request logs so slow incidents are easy to locate
     * without reading the full summary.
     */
    private void emitSlowLogs() {
        // Thresholds are read on each emit, so a property change applies to the next request that
        // finishes.
        int slowServerTtft = SystemPropertyUtil.getInt(KEY_SLOW_SERVER_TTFT_MS, DEFAULT_SLOW_SERVER_TTFT_MS);
        int slowFirstBusiness = SystemPropertyUtil.getInt(KEY_SLOW_FIRST_BUSINESS_MS, DEFAULT_SLOW_FIRST_BUSINESS_MS);
        int slowMaxEventGap = SystemPropertyUtil.getInt(KEY_SLOW_MAX_EVENT_GAP_MS, DEFAULT_SLOW_MAX_EVENT_GAP_MS);
        int slowToolDuration = SystemPropertyUtil.getInt(KEY_SLOW_TOOL_DURATION_MS, DEFAULT_SLOW_TOOL_DURATION_MS);
        int slowSseTotal = SystemPropertyUtil.getInt(KEY_SLOW_SSE_TOTAL_MS, DEFAULT_SLOW_SSE_TOTAL_MS);

        long serverTtft = this.serverTtftMs();
        // An unmeasured metric is -1 and so never exceeds a non-negative threshold.
        if (serverTtft > slowServerTtft) {
            LogUtil.info(buildSlow("First Text Wait", "Server TTFT ms", serverTtft, slowServerTtft));
        }
        long firstBusiness = this.firstBusinessMs();
        if (firstBusiness > slowFirstBusiness) {
            LogUtil.info(buildSlow("First Business Event Wait", "First Business Event ms", firstBusiness,
                    slowFirstBusiness));
        }
        if (maxEventGapMs > slowMaxEventGap) {
            LogUtil.info(buildSlow("Event Gap Too Large", "Max Event Gap ms", maxEventGapMs, slowMaxEventGap));
        }
        // The business gap, and the retry delay below, reuse the event-gap threshold; they have no
        // key of their own.
        if (maxBusinessGapMs > slowMaxEventGap) {
            LogUtil.info(buildSlow("Business Event Gap Too Large", "Max Business Event Gap ms", maxBusinessGapMs,
                    slowMaxEventGap) + " afterEvent=" + nullToEmpty(maxBusinessGapAfterEvent)
                    + " afterTool=" + nullToEmpty(maxBusinessGapAfterTool)
                    + " afterStatus=" + nullToEmpty(maxBusinessGapAfterStatus));
        }
        if (maxRetryDelayMs > slowMaxEventGap) {
            LogUtil.info(buildSlow("Model Retry Backoff", "Max Retry Delay ms", maxRetryDelayMs, slowMaxEventGap)
                    + " retryCount=" + retryCount
                    + " lastRetryAttempt=" + lastRetryAttempt
                    + " lastRetryReason=" + sanitize(lastRetryReason));
        }
        if (maxToolDurationMs > slowToolDuration) {
            LogUtil.info(buildSlow("Tool Execution Too Slow", "Max Tool Duration ms", maxToolDurationMs,
                    slowToolDuration) + " toolName=" + nullToEmpty(maxToolName));
        }
        long sseTotal = this.sseTotalMs();
        if (sseTotal > slowSseTotal) {
            LogUtil.info(buildSlow("SSE Total Too Long", "SSE Total ms", sseTotal, slowSseTotal));
        }
    }

    /**
     * Logs an in-progress snapshot once the elapsed time reaches the first
     * threshold, then at most once per interval.
     */
    private void emitInflightIfDue(long now, long currentEventGapMs) {
        // Example with defaults: events at elapsed 59000 log nothing, 61000 logs, 90000 is
        // skipped, and 121000 logs again. Checks run only when an event arrives, so a fully silent
        // stream writes no snapshot until its next event, a heartbeat included.
        if (!inflightEnabled) {
            return;
        }
        long elapsedMs = this.elapsedMs(now);
        if (elapsedMs < inflightFirstMs) {
            return;
        }
        // tLastInflightLog is zero before the first snapshot, so the first one is limited only by
        // the first-snapshot delay.
        if (tLastInflightLog > 0 && now - tLastInflightLog < inflightIntervalMs) {
            return;
        }
        tLastInflightLog = now;
        LogUtil.info(this.buildInflight(now, currentEventGapMs));
    }

    /**
     * Builds the periodic progress log. It is a lightweight progress update and
     * does not replace the final summary, but uses the same core fields to keep
     * the diagnosis path consistent.
     */
    private String buildInflight(long now, long currentEventGapMs) {
        // The snapshot leaves out the result, text and exception sections, which are known only
        // when the summary is written.
        StringBuilder sb = new StringBuilder(768);
        sb.append(SUMMARY_PREFIX)
                .append(" Stage=InProgress")
                .append(" | Base requestId=").append(requestId)
                .append(" sessionId=").append(sessionId)
                .append(" topicId=").append(topicId)
                .append(" elapsedMs=").append(elapsedMs(now))
                .append(" | Status serverConnected=").append(serverConnected)
                .append(" promptSubmitted=").append(promptSubmitted)
                .append(" finalOpenCodeStatus=").append(nullToEmpty(finalOpenCodeStatus))
                .append(" observeErrorCount=").append(observeErrorCount)
                .append(" | Timing listStreamMs=").append(listStreamMs())
                .append(" promptSubmitMs=").append(promptSubmitMs())
                .append(" firstEventMs=").append(firstEventMs())
                .append(" firstBusinessMs=").append(firstBusinessMs())
                .append(" serverTtftMs=").append(serverTtftMs())
                .append(" | Event eventCount=").append(eventCount)
                .append(" heartbeatCount=").append(heartbeatCount)
                .append(" businessEventCount=").append(businessEventCount)
                .append(" currentEventGapMs=").append(currentEventGapMs)
                .append(" lastBusinessAgeMs=").append(this.lastBusinessAgeMs(now))
                .append(" maxEventGapMs=").append(maxEventGapMs)
                .append(" maxBusinessGapMs=").append(maxBusinessGapMs)
                .append(" maxBusinessGapAfterEvent=").append(nullToEmpty(maxBusinessGapAfterEvent))
                .append(" maxBusinessGapAfterTool=").append(nullToEmpty(maxBusinessGapAfterTool))
                .append(" maxBusinessGapAfterStatus=").append(nullToEmpty(maxBusinessGapAfterStatus))
                .append(" lastEventType=").append(nullToEmpty(lastEventType))
                .append(" lastServerEventType=").append(nullToEmpty(lastServerEventType))
                .append(" | Tool lastToolName=").append(nullToEmpty(lastToolName))
                .append(" maxToolDurationMs=").append(maxToolDurationMs)
                .append(" maxToolName=").append(nullToEmpty(maxToolName))
                .append(" | Retry hasRetry=").append(retryCount > 0)
                .append(" retryCount=").append(retryCount)
                .append(" lastRetryAttempt=").append(lastRetryAttempt)
                .append(" maxRetryDelayMs=").append(maxRetryDelayMs)
                .append(" lastRetryReason=").append(this.inflightRetryReason());
        return sb.toString();
    }

    /**
     * Has a side effect: it returns the reason only when it differs from the one last printed, and
     * remembers it. Reasons A, A, B over three snapshots print A, an empty value, then B.
     */
    private String inflightRetryReason() {
        String reason = sanitize(lastRetryReason);
        if (reason.isEmpty() || reason.equals(lastInflightRetryReason)) {
            return "";
        }
        lastInflightRetryReason = reason;
        return reason;
    }

    /**
     * Builds one slow record with the ids, the metric value and the threshold that was exceeded.
     */
    private String buildSlow(String stage, String metricName, long value, long threshold) {
        StringBuilder sb = new StringBuilder(160);
        sb.append(SLOW_PREFIX)
                .append(" Stage=").append(stage)
                .append(" requestId=").append(requestId)
                .append(" sessionId=").append(sessionId)
                .append(" topicId=").append(topicId)
                .append(' ').append(metricName).append('=').append(value)
                .append(" Threshold=").append(threshold);
        return sb.toString();
    }

    private void emitStage(String stage) {
        this.emitStage(stage, "");
    }

    /**
     * Optional stage-level log. It is disabled by default and can be enabled
     * temporarily when deep first-text, first-business-event, or retry-path
     * analysis is required.
     */
    private void emitStage(String stage, String extra) {
        // Read on every call, so stage records can be switched on or off during a request.
        if (!SystemPropertyUtil.getBoolean(KEY_STAGE_ENABLED, DEFAULT_STAGE_ENABLED)) {
            return;
        }
        StringBuilder sb = new StringBuilder(192);
        sb.append(SUMMARY_PREFIX)
                .append(" Stage=").append(stage)
                .append(" requestId=").append(requestId)
                .append(" sessionId=").append(sessionId)
                .append(" topicId=").append(topicId);
        // Elapsed time is left out when Request In has not been marked.
        long overall = diff(tRequestIn, now());
        if (overall >= 0) {
            sb.append(" elapsedMs=").append(overall);
        }
        if (extra != null && !extra.isEmpty()) {
            sb.append(' ').append(extra);
        }
        LogUtil.info(sb.toString());
    }

    /**
     * Summary is the final exported view at request completion. A missing
     * result is reported as STREAM_END.
     */
    private void emitSummary() {
        // A request that never set a result is reported as STREAM_END.
        Result r = result == null ? Result.STREAM_END : result;
        StringBuilder sb = new StringBuilder(1024);
        sb.append(SUMMARY_PREFIX)
                .append(" Stage=Summary")
                .append(" | Base requestId=").append(requestId)
                .append(" sessionId=").append(sessionId)
                .append(" topicId=").append(topicId)
                .append(" result=").append(r.getText())
                .append(" | Status serverConnected=").append(serverConnected)
                .append(" promptSubmitted=").append(promptSubmitted)
                .append(" finalOpenCodeStatus=").append(nullToEmpty(finalOpenCodeStatus))
                .append(" observeErrorCount=").append(observeErrorCount)
                .append(" | Timing listStreamMs=").append(listStreamMs())
                .append(" promptSubmitMs=").append(promptSubmitMs())
                .append(" firstEventMs=").append(firstEventMs())
                .append(" firstBusinessMs=").append(firstBusinessMs())
                .append(" requestToFirstTextMs=").append(requestToFirstTextMs())
                .append(" promptToFirstTextMs=").append(promptToFirstTextMs())
                .append(" serverTtftMs=").append(serverTtftMs())
                .append(" sseTotalMs=").append(sseTotalMs())
                .append(" closeMs=").append(closeMs())
                .append(" | Event eventCount=").append(eventCount)
                .append(" heartbeatCount=").append(heartbeatCount)
                .append(" businessEventCount=").append(businessEventCount)
                .append(" maxEventGapMs=").append(maxEventGapMs)
                .append(" maxBusinessGapMs=").append(maxBusinessGapMs)
                .append(" maxBusinessGapAtMs=").append(maxBusinessGapAtMs)
                .append(" maxBusinessGapAfterEvent=").append(nullToEmpty(maxBusinessGapAfterEvent))
                .append(" maxBusinessGapAfterTool=").append(nullToEmpty(maxBusinessGapAfterTool))
                .append(" maxBusinessGapAfterStatus=").append(nullToEmpty(maxBusinessGapAfterStatus))
                .append(" lastEventType=").append(nullToEmpty(lastEventType))
                .append(" lastServerEventType=").append(nullToEmpty(lastServerEventType))
                .append(" | Tool toolCallCount=").append(toolCallCount)
                .append(" toolErrorCount=").append(toolErrorCount)
                .append(" hasToolError=").append(toolErrorCount > 0)
                .append(" maxToolDurationMs=").append(maxToolDurationMs)
                .append(" maxToolName=").append(nullToEmpty(maxToolName))
                .append(" lastToolName=").append(nullToEmpty(lastToolName))
                .append(" lastToolErrorName=").append(nullToEmpty(lastToolErrorName))
                .append(" lastToolErrorSummary=").append(sanitize(lastToolErrorSummary))
                .append(" | Retry hasRetry=").append(retryCount > 0)
                .append(" retryCount=").append(retryCount)
                .append(" lastRetryAttempt=").append(lastRetryAttempt)
                .append(" lastRetryDelayMs=").append(lastRetryDelayMs)
                .append(" maxRetryDelayMs=").append(maxRetryDelayMs)
                .append(" lastRetryReason=").append(sanitize(lastRetryReason))
                .append(" | Text answerDeltaChars=").append(answerDeltaChars)
                .append(" maxTextPartChars=").append(maxTextPartChars);
        // The exception section is written only for EXCEPTION. Provider details from an earlier
        // session.error are not printed if a mark method later replaced the result.
        if (r == Result.EXCEPTION) {
            sb.append(" | Exception exceptionType=").append(nullToEmpty(exceptionType))
                    .append(" providerStatusCode=").append(nullToEmpty(providerStatusCode))
                    .append(" providerErrorName=").append(nullToEmpty(providerErrorName))
                    .append(" providerErrorMessage=").append(sanitize(providerErrorMessage))
                    .append(" providerEventId=").append(nullToEmpty(providerEventId))
                    .append(" exceptionSummary=").append(sanitize(exceptionSummary));
        }
        LogUtil.info(sb.toString());
    }

    private void recordObserveError(String stage, Exception e) {
        // The count belongs to this instance and is also printed in the summary and the snapshots.
        observeErrorCount++;
        safeLogObserveError(stage, e, observeErrorCount);
    }

    private static void safeLogObserveError(String stage, Exception e, long observeErrorCount) {
        // Writes errors 1, 2 and 3, then only every hundredth: 100, 200 and so on. Errors 4 to 99
        // are counted but not logged.
        if (observeErrorCount > 3 && observeErrorCount % 100 != 0) {
            return;
        }
        // A failure inside logging itself is swallowed, so observation can never throw to its
        // caller.
        try {
            String errorType = e == null ? "" : e.getClass().getSimpleName();
            String errorSummary = e == null ? "" : limitText(e.getMessage(), SUMMARY_TEXT_LIMIT);
            LogUtil.warn(SUMMARY_PREFIX + " Stage=ObservationError"
                    + " stage=" + nullToEmpty(stage)
                    + " observeErrorCount=" + observeErrorCount
                    + " errorType=" + errorType
                    + " errorSummary=" + errorSummary);
        } catch (Exception ignored) {
        }
    }

    // ================= 辅助 =================

    private static long now() {
        // Wall-clock time, used for mark stamps and for stage elapsed time.
        return System.currentTimeMillis();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String limitText(String value, int maxLength) {
        // Line breaks are replaced before cutting, and null becomes an empty string. A
        // 250-character message keeps its first 200 characters.
        String sanitized = sanitize(value);
        return sanitized.length() <= maxLength ? sanitized : sanitized.substring(0, maxLength);
    }

    private static String firstNonEmpty(String... values) {
        // Returns null, not an empty string, when nothing qualifies. Callers pass the result
        // through limitText, nullToEmpty or a null check before using it.
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    private static String sanitize(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        // Only carriage returns and line feeds are replaced, so each record stays on one log line
        // while other characters are left as they are.
        return s.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Global switch for observation.
     */
    public static boolean isEnabled() {
        // Checked on each create call, so switching it off affects only requests created
        // afterwards.
        return SystemPropertyUtil.getBoolean(KEY_ENABLED, DEFAULT_ENABLED);
    }

    /**
     * Returns the request ID, or an empty string for NOOP.
     */
    public String getRequestId() {
        // Empty for NOOP, because its private constructor sets no ids.
        return requestId;
    }

    // ================= NOOP 实现 =================

    private static final class NoopSseObservation extends SseObservation {
        /**
         * Uses the private constructor, so building NOOP reads no system property and cannot fail
         * on configuration.
         */
        private NoopSseObservation() {
            super();
        }

        /**
         * The state-changing calls do nothing. The metric getters are not overridden and keep
         * returning -1, because every stamp stays zero.
         */
        @Override public void markRequestIn()        { }
        @Override public void markParseDone()        { }
        @Override public void markBeforeListStream() { }
        @Override public void markAfterListStream()  { }
        @Override public void markBeforePrompt()     { }
        @Override public void markAfterPrompt()      { }
        @Override public void markFinish()           { }
        @Override public void markCloseDone()        { }
        @Override public void markSuccess()          { }
        @Override public void markFollowUpPause()    { }
        @Override public void markStreamEnd()        { }
        @Override public void markException(Throwable t) { }
        /**
         * With onEvent and emit empty, NOOP never writes any record, including error records.
         */
        @Override public void onEvent(String eventType, JSONObject payload, JSONObject adaptedMessage, long now) { }
        @Override public void emit()                 { }
    }
}
