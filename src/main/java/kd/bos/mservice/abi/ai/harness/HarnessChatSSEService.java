/*
 * Streams one chat turn between an ABI SSE client and an OpenCode session. run validates the
 * request and opens the OpenCode event stream for the session's directory. It registers a
 * versioned connection in the global session store, then relays adapted events until a stop
 * condition is reached. The prompt, or a reply to a pending question, is sent only after the
 * stream reports the server connection, and it carries a system prompt built from user context,
 * tenant properties and optional subject metadata. A newer stream for the same session makes older
 * ones exit at their next heartbeat, and a shared counter tracks active streams. Cleanup in the
 * finally block always runs.
 */
package kd.bos.mservice.abi.ai.harness;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.abi.ai.harness.constant.HarnessProperties;
import com.kingdee.abi.ai.harness.oc.OpenCodeClientFactory;
import com.kingdee.abi.ai.harness.oc.OpenCodeDirectoryResolver;
import com.kingdee.abi.ai.harness.oc.sdk.OpenCodeClient;
import com.kingdee.abi.ai.harness.oc.sdk.http.SseEventStream;
import com.kingdee.abi.ai.harness.oc.sdk.model.question.QuestionReplyParams;
import com.kingdee.abi.ai.harness.oc.sdk.model.session.SessionPromptParams;
import com.kingdee.abi.ai.metadata.domain.MetadataDomain;
import com.kingdee.abi.ai.metadata.domain.MetadataDomainFactory;
import com.kingdee.abi.ai.recall.enums.DataSourceType;
import com.kingdee.abi.api.openapi.ai.response.metadata.SubjectSchemaOverviewResponse;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.session.IGlobalSession;
import com.kingdee.abi.common.session.SessionUtil;
import com.kingdee.abi.common.systemvar.SystemVarType;
import com.kingdee.abi.util.CloseUtil;
import com.kingdee.abi.util.CollectionUtils;
import com.kingdee.abi.util.LogUtil;
import com.kingdee.abi.util.StringUtils;
import com.kingdee.abi.util.SystemPropertyUtil;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.mservice.abi.ai.common.sse.ABISSEIterator;
import kd.bos.mservice.abi.ai.common.sse.AbstractABISSEService;
import kd.bos.mservice.abishared.common.db.DBExecutorImpl;
import kd.bos.servicehelper.user.UserServiceHelper;

public class HarnessChatSSEService extends AbstractABISSEService {

    /**
     * The session id is appended to this prefix to form the per-session version counter that
     * registerConnection increments and isConnectionSuperseded reads.
     */
    private static final String SSE_CONN_VERSION_KEY_PREFIX = "abi:opencode:sse:conn:ver:";
    /**
     * The TTL is reset on every registration, so a session's version key lives for 30 minutes
     * after its latest connection.
     */
    private static final int SSE_CONN_TTL_MINUTES = 30;
    
    // connection count statistics
    private static final int SSE_COUNT_TTL_MINUTES = 30;
    // opencode sse timeout 30 minutes
    private static final int OPENCODE_SSE_TIMEOUT = 1800000;

    @Override
    protected void run(String params, ABISSEIterator iterator) {
        LogUtil.info("HarnessChatSSEService start, params: " + params);

        // parseParams never returns null, so the adapter and the observation always get an object,
        // even for malformed or empty input.
        JSONObject jsonParams = parseParams(params);
        SseObservation observation = SseObservation.create(jsonParams);
        observation.markRequestIn();
        OpenCodeClient client = OpenCodeClientFactory.getClient();
        AbiSSEAdapter adapter = new AbiSSEAdapter(jsonParams, client);
        adapter.setObservation(observation);

        String sessionId = adapter.getSessionId();
        SseEventStream eventStream = null;
        boolean registered = false;

        try {
            // A missing session id is answered with an error message before any OpenCode call or
            // registration, so nothing needs cleanup beyond the finally block.
            if (sessionId == null || sessionId.isEmpty()) {
                iterator.put(adapter.adaptResponse("sessionId is required").toJSONString());
                iterator.finish();
                return;
            }
            JSONObject checkResp = adapter.precheck();
            // A non-null precheck result ends the turn early: it is sent, followed by a
            // session-idle message, and no stream is opened.
            if (checkResp != null) {
                iterator.put(checkResp.toJSONString());
                iterator.put(adapter.adaptSessionIdleResponse().toJSONString());
                iterator.finish();
                return;
            }

            // The same resolved directory is used for the event stream, the prompt and the
            // question reply or reject calls.
            String directory = OpenCodeDirectoryResolver.resolve(sessionId);

            // connect to OpenCode event stream
            observation.markBeforeListStream();
            eventStream = client.event().listStreaming(directory);
            observation.markAfterListStream();
            // Registration happens only after the stream is open, so a failed connect never
            // increments the counter; the registered flag limits the decrement in finally to
            // streams that were counted.
            long connVersion = registerConnection(sessionId);
            registered = true;

            consumeEventStream(eventStream, client, adapter, iterator, directory,
                    observation, connVersion);
            iterator.finish();
        } catch (Exception e) {
            LogUtil.error("HarnessChatSSEService error", e);
            observation.markException(e);
            // The error message is sent even when part of the stream was already relayed; a
            // failure while sending it is only logged, so finish still runs.
            try {
                iterator.put(adapter.adaptResponse("OpenCode service error: " + e.getMessage()).toJSONString());
            } catch (Exception putEx) {
                LogUtil.error("Failed to send error message", putEx);
            }
            iterator.finish();
        } finally {
            // This runs on every path, including the early returns, where eventStream is still
            // null and registered is still false.
            observation.markFinish();
            CloseUtil.close(new Closeable[]{eventStream});
            if (registered) {
                unregisterConnection(sessionId);
            }

            observation.markCloseDone();
            observation.emit();
        }

        LogUtil.info("HarnessChatSSEService end, sessionId: " + sessionId);
    }

    /**
     * JSON null, a parse failure, or any exception all become an empty object, for example "" or
     * "{bad" both yield {}.
     */
    private JSONObject parseParams(String params) {
        try {
            JSONObject result = JSONObject.parseObject(params);
            return result != null ? result : new JSONObject();
        } catch (Exception e) {
            LogUtil.error("HarnessChatSSEService parse params error", e);
            return new JSONObject();
        }
    }

    /**
     * use opencode related features to process user message
     */
    private void submitPromptAsync(OpenCodeClient client, AbiSSEAdapter adapter, String directory) {
        String message = adapter.getMessage();
        // An empty message means the client is answering a pending question. The rejected flag
        // takes precedence over answers, and if neither is present nothing is sent to OpenCode.
        if (StringUtils.isEmpty(message)) {
            JSONObject repliedQuestion = adapter.getRepliedQuestion();
            if (repliedQuestion.getBooleanValue("rejected")) {
                client.question().reject(repliedQuestion.getString("questionId"), directory);
            } else if (repliedQuestion.containsKey("answers")) {
                // answers is a list of answer lists, passed through unchanged to the question
                // reply.
                List<List<String>> answers = (List<List<String>>) repliedQuestion.getObject("answers", List.class);
                QuestionReplyParams params = QuestionReplyParams.builder().answers(answers).directory(directory).build();
                client.question().reply(repliedQuestion.getString("questionId"), params);
            }
            return;
        }

        String system = getSystemPrompt(adapter);
        JSONArray reportPatch = adapter.getReportPatch();
        // With a patch, the patch JSON is appended to the user message and editing instructions
        // are appended to the system prompt, so both carry it.
        if (CollectionUtils.isNotEmpty(reportPatch)) {
            message = message + "\nReport patch:\n" + reportPatch;
            system = system +
                    "You must modify the report file according to the information in the report patch, the following are the purposes of the fields in the patch:\n" +
                    "- `target`: The target html element that needs to be modified, you can only modify the content within the target\n" +
                    "- `actions`: Actions to be applied to the target element, such as content style and layout\n\n" +
                    "-  Use the `edit` tool to modify the analysis report\n\n";
        }

        // Build params
        List<Map<String, Object>> parts = new ArrayList<>();
        // The prompt is sent as a single text part; metadata is attached only when at least one
        // trace or tag value survived filtering.
        Map<String, Object> textPart = new HashMap<>();
        textPart.put("type", "text");
        textPart.put("text", message);
        JSONObject textPartMetadata = getTextPartMetadata(adapter);
        if (!textPartMetadata.isEmpty()) {
            textPart.put("metadata", textPartMetadata);
        }
        parts.add(textPart);

        SessionPromptParams promptParams = SessionPromptParams.builder()
                .parts(parts)
                .system(system)
                .directory(directory)
                .model(getModelParams(adapter.getParams()))
                .build();

        LogUtil.info("submit prompt async: " + message);
        // promptAsync does not wait for the model; its output arrives as events on the stream that
        // is already open.
        client.session().promptAsync(adapter.getSessionId(), promptParams);
    }

    /**
     * Returns a model override only when extend.model has both a non-empty providerID and modelID,
     * trimmed; otherwise null, for example when only providerID is present.
     */
    private SessionPromptParams.SessionPromptParamsModel getModelParams(JSONObject params) {
        JSONObject extend = params.getJSONObject("extend");
        JSONObject model = (extend == null) ? null : extend.getJSONObject("model");
        if (model == null) {
            return null;
        }

        String providerID = model.getString("providerID");
        String modelID = model.getString("modelID");
        if (StringUtils.isEmpty(providerID) || StringUtils.isEmpty(modelID)) {
            return null;
        }

        return SessionPromptParams.SessionPromptParamsModel.builder()
                .providerID(providerID.trim())
                .modelID(modelID.trim())
                .build();
    }

    private JSONObject getTextPartMetadata(AbiSSEAdapter adapter) {
        // Ordered JSONObject, so keys keep insertion order: langfuseTags first, then
        // abiTraceContext.
        JSONObject metadata = new JSONObject(true);
        JSONObject params = adapter == null ? null : adapter.getParams();
        JSONObject extend = params == null ? null : params.getJSONObject("extend");
        if (extend != null) {
            JSONArray langfuseTags = getLangfuseTags(extend);
            if (!langfuseTags.isEmpty()) {
                metadata.put("langfuseTags", langfuseTags);
            }
        }
        JSONObject abiTraceContext = getAbiTraceContext(adapter);
        if (!abiTraceContext.isEmpty()) {
            metadata.put("abiTraceContext", abiTraceContext);
        }
        return metadata;
    }

    /**
     * Collects tenant, user, locale, user name and subject from the request and user contexts;
     * every value goes through putTraceContextValue, so absent or blank values are simply left
     * out.
     */
    private JSONObject getAbiTraceContext(AbiSSEAdapter adapter) {
        JSONObject traceContext = new JSONObject(true);
        RequestContext rc = RequestContext.get();
        if (rc != null) {
            putTraceContextValue(traceContext, "tenantId", rc.getTenantId());
            long currUserId = rc.getCurrUserId();
            // -101101 marks an unset user id
            if (currUserId != -101101L) {
                putTraceContextValue(traceContext, "userId", currUserId);
            }
            Optional.ofNullable(rc.getLang())
                    .map(Lang::getLocale)
                    .map(Locale::toString)
                    .ifPresent(locale -> putTraceContextValue(traceContext, "locale", locale));
        }

        UserContext userContext = UserContext.getCurrent();
        if (userContext != null) {
            putTraceContextValue(traceContext, "userName",
                    userContext.getSystemVarStringValue(SystemVarType.USER_NAME));
        }

        if (adapter != null) {
            putTraceContextValue(traceContext, "subjectId", adapter.getSubjectId());
        }
        return traceContext;
    }

    /**
     * Stores the trimmed string form of the value, skipping null and blank values; for example 42L
     * becomes "42" and "  " is dropped.
     */
    private void putTraceContextValue(JSONObject target, String key, Object value) {
        if (value == null) {
            return;
        }
        String text = String.valueOf(value).trim();
        if (!StringUtils.isEmpty(text)) {
            target.put(key, text);
        }
    }

    /**
     * Accepts only a JSON array. It trims each entry and drops nulls, blanks and duplicates while
     * keeping first-seen order, so ["a", " a ", null, "b"] becomes ["a", "b"].
     */
    private JSONArray getLangfuseTags(JSONObject extend) {
        JSONArray tags = new JSONArray();
        Object rawTags = extend.get("langfuseTags");
        if (!(rawTags instanceof JSONArray)) {
            return tags;
        }
        for (Object rawTag : (JSONArray) rawTags) {
            String tag = rawTag == null ? null : String.valueOf(rawTag).trim();
            if (!StringUtils.isEmpty(tag) && !tags.contains(tag)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * Pulls events until the stream ends or one of three exits fires: the connection is
     * superseded, the client disconnects, or the adapter signals stop.
     */
    private void consumeEventStream(SseEventStream eventStream,
                                    OpenCodeClient client,
                                    AbiSSEAdapter adapter,
                                    ABISSEIterator iterator,
                                    String directory,
                                    SseObservation observation,
                                    long connVersion) {
        boolean promptSubmitted = false;
        while (eventStream.hasNext()) {
            SseEventStream.SseEvent event = eventStream.next();
            if (event == null) {
                continue;
            }
            JSONObject adaptedMessage = adapter.adaptResponse(event);
            // The version lookup is done only on heartbeat frames, which bounds global-session
            // reads while still letting a stale connection notice a newer one.
            if (adapter.isHeartbeat(adaptedMessage)) {
                if (isConnectionSuperseded(adapter.getSessionId(), connVersion)) {
                    LogUtil.info("stop event stream, sse connection superseded (version=" + connVersion
                            + "), exiting. sessionId: " + adapter.getSessionId());
                    break;
                }
            }
            // A failed put means the SSE client is gone, so the loop stops instead of draining
            // OpenCode events nobody will receive.
            if (!put(iterator, adaptedMessage)) {
                LogUtil.info("stop event stream, sse client disconnected, sessionId: " + adapter.getSessionId());
                break;
            }

            // The prompt is submitted once, after the adapted server-connected event, so the
            // subscription already exists when OpenCode starts emitting events for it.
            if (!promptSubmitted && adapter.isServerConnected(adaptedMessage)) {
                // submit prompt to OpenCode
                observation.markBeforePrompt();
                submitPromptAsync(client, adapter, directory);
                observation.markAfterPrompt();
                promptSubmitted = true;
            }

            // Checked after the message is forwarded, so the client always receives the event that
            // ends the stream.
            if (adapter.shouldStopSSE(adaptedMessage)) {
                LogUtil.info("stop event stream, " + adaptedMessage);
                break;
            }
        }
        LogUtil.info("stop event stream, sessionId: " + adapter.getSessionId());
    }

    /**
     * Converts a send failure into false so the caller can end the loop instead of propagating the
     * exception.
     */
    private boolean put(ABISSEIterator iterator, JSONObject adaptedMessage) {
        try {
            iterator.put(adaptedMessage.toJSONString());
            return true;
        } catch (Exception e) {
            LogUtil.error("Failed to send ABI SSE message", e);
            return false;
        }
    }

    /**
     * Fills the template with session, subject and user fields. Any extra system text is placed in
     * front, and the subject description is appended only when the tenant flag is on, which
     * defaults to false.
     */
    private String getSystemPrompt(AbiSSEAdapter adapter) {
        String extraSystem = adapter.getExtraSystem();
        String template = "You may need the following information when calling tools:\n\n" +
                "Global information:\n" +
                "- Current chat session ID: %s\n" +
                "- User selected subject ID: %s\n\n" +
                "User information:\n" +
                "- Identity tag: %s\n" +
                "- ID: %s\n" +
                "- Name: %s\n" +
                "- Organization ID: %s\n" +
                "- Organization name: %s\n" +
                "- Department ID: %s\n\n";

        final UserContext context = UserContext.getCurrent();
        // Assumes UserContext.getCurrent() returns a context here; its values fill the user
        // section of the template in order.
        String systemPrompt = String.format(template,
                adapter.getSessionId(),
                adapter.getSubjectId(),
                getUserIdentityTag(),
                context.getUserId(),
                context.getSystemVarStringValue(SystemVarType.USER_NAME),
                context.getSystemVarStringValue(SystemVarType.ORG_ID),
                context.getSystemVarStringValue(SystemVarType.ORG_NAME),
                context.getSystemVarStringValue(SystemVarType.DEPARTMENT_IDS));

        if (StringUtils.isNotEmpty(extraSystem)) {
            systemPrompt = extraSystem + "\n\n" + systemPrompt;
        }

        if (SystemPropertyUtil.getTenantBoolean("abi.ai.prompt.subject.enable", false)) {
            systemPrompt = systemPrompt + getSubjectDescription(adapter.getSubjectId());
        }
        return systemPrompt;
    }

    private String getSystemLanguage() {
        return Optional.of(RequestContext.get())
                .map(RequestContext::getLang)
                .map(Lang::getLocale)
                .map(Locale::getDisplayName)
                .orElse("unknown");
    }

    /**
     * Any failure, a null schema or an empty description yields "", so building the system prompt
     * does not fail because of metadata lookup.
     */
    private String getSubjectDescription(String subjectId) {
        try {
            String prompt = "Current subject description:\n" + "```\n%s\n```\n";
            MetadataDomain domain = MetadataDomainFactory.create(DataSourceType.ABI, DBExecutorImpl.getInstance());
            SubjectSchemaOverviewResponse schema = domain.getSubjectSchemaOverview(subjectId);
            if (schema == null || StringUtils.isEmpty(schema.getSubjectDescription())) {
                return "";
            }
            return String.format(prompt, schema.getSubjectDescription());
        } catch (Exception e) {
            LogUtil.error("append subject desc error", e);
        }
        return "";
    }

    /** Per-segment identity spec: KV prefix + the ORM property to read from the user record. */
    private static final class IdentitySpec {
        /**
         * Prefix placed before the encoded value in the user segment.
         */
        final String prefix;
        /**
         * Property name used both to load the user record and to read the value from it.
         */
        final String ormProperty;

        IdentitySpec(String prefix, String ormProperty) {
            this.prefix = prefix;
            this.ormProperty = ormProperty;
        }
    }

    /** identity.type value -> segment spec. Unknown / missing values fall back to the numeric userId. */
    private static final Map<String, IdentitySpec> IDENTITY_SPECS = new HashMap<String, IdentitySpec>() {{
        // Keys must match the trimmed tenant identity type exactly, since lookup uses HashMap.get.
        put("UserName", new IdentitySpec("u", "username"));
        put("WorkerNumber", new IdentitySpec("w", "number"));
        put("Mobile", new IdentitySpec("m", "phone"));
        put("Email", new IdentitySpec("e", "email"));
    }};

    private String getUserIdentityTag() {
        try {
            RequestContext ctx = RequestContext.get();
            // A missing identity type throws on trim; that and any other failure is caught below
            // and turns the tag into "unknown".
            String type = ((String) HarnessProperties.IDENTITY_TYPE.getTenantProperty()).trim();
            String userSegment = buildUserSegment(type, ctx.getCurrUserId());
            String signingKey = (String) HarnessProperties.SIGNING_KEY.getTenantProperty();
            // The tag is three parts joined by "/": tenant id, the encoded account id, and the
            // user segment.
            return StringUtils.join(new String[]{ ctx.getTenantId(),
                    CompactCodec.encode(signingKey, ctx.getAccountId()), userSegment}, "/");
        } catch (Exception e) {
            LogUtil.error("get user identity tag error", e);
        }
        return "unknown";
    }

    /**
     * User segment of the identity tag: a prefixed KV segment (e.g. {@code u:...} for UserName)
     * for known identity types, otherwise the encoded numeric user id. Values are encoded via
     * {@link CompactCodec}.
     */
    private String buildUserSegment(String type, Long userId) {
        // The signing key is read again here, so both encodings in a tag use the tenant's current
        // key.
        String signingKey = (String) HarnessProperties.SIGNING_KEY.getTenantProperty();
        IdentitySpec spec = IDENTITY_SPECS.get(type);
        if (spec != null) {
            DynamicObject user = UserServiceHelper.getUserInfoByID(userId, spec.ormProperty);
            String rawValue = user == null ? null : user.getString(spec.ormProperty);
            // A known type whose user record or property value is missing or empty falls through
            // to the numeric user id encoding.
            if (StringUtils.isNotEmpty(rawValue))
                return spec.prefix + ":" + CompactCodec.encodeAsString(signingKey, rawValue);
        }
        return CompactCodec.encodeAsNumber(signingKey, userId);
    }

    /**
     * Register an SSE connection for the given session, returning the new connection version number.
     * Later registrations for the same session get a higher version, and only the latest connection
     * continues receiving events.
     */
    private long registerConnection(String sessionId) {
        // Both counters live in the global session store, so versions and counts are shared by
        // every node that uses it.
        IGlobalSession globalSession = SessionUtil.getGlobalSessionImpl();

        // register the new SSE connection version
        String versionKey = SSE_CONN_VERSION_KEY_PREFIX + sessionId;
        // The incremented value is the new connection's version: the first stream for a session
        // gets 1 and a reconnect gets 2, which then supersedes the first.
        long version = globalSession.incrBy(versionKey, 1);
        globalSession.expireAfter(versionKey, SSE_CONN_TTL_MINUTES, TimeUnit.MINUTES);
        
        // active session count
        String countKey = "abi.opencode.embedded.active.session.count";
        // Every registration refreshes the active-count TTL along with the increment.
        globalSession.incrBy(countKey, 1);
        globalSession.expireAfter(countKey, SSE_COUNT_TTL_MINUTES, TimeUnit.MINUTES);
        
        return version;
    }

    /**
     * Decrement the active SSE session count after an SSE connection closes.
     */
    private void unregisterConnection(String sessionId) {
        try {
            IGlobalSession globalSession = SessionUtil.getGlobalSessionImpl();
            String countKey = "abi.opencode.embedded.active.session.count";
            // incrBy returns the new value; for example one active stream goes from 1 to 0 and the
            // key is removed.
            long count = globalSession.incrBy(countKey, -1);
            if (count <= 0) {
                globalSession.remove(countKey);
            }
        } catch (Exception e) {
            // Failures are only logged, so cleanup in run's finally block never throws from here.
            LogUtil.warn("Failed to decrement active session count: " + e.getMessage());
        }
    }

    /**
     * Return true when the current connection is no longer the latest connection for this session.
     */
    private boolean isConnectionSuperseded(String sessionId, long myVersion) {
        // Compares the stored latest version with this connection's; with stored "2" and myVersion
        // 1 it returns true. Read or parse failures keep the connection open.
        try {
            IGlobalSession globalSession = SessionUtil.getGlobalSessionImpl();
            String key = SSE_CONN_VERSION_KEY_PREFIX + sessionId;
            String current = globalSession.get(key);
            if (current == null) {
                // no version recorded; keep the connection
                return false;
            }
            return Long.parseLong(current) > myVersion;
        } catch (Exception e) {
            LogUtil.error("Failed to check SSE connection version, sessionId: " + sessionId, e);
            return false;
        }
    }

    /**
     * Milliseconds, with an override from the abi.opencode.sse.timeout system property: "600000"
     * gives 600000, while a non-numeric value or an unset property gives 1800000 (30 minutes).
     */
    protected int getSSETimeout() {
        String timeout = System.getProperty("abi.opencode.sse.timeout");
        if (timeout != null && !timeout.isEmpty()) {
            try {
                return Integer.parseInt(timeout);
            } catch (NumberFormatException e) {
                return OPENCODE_SSE_TIMEOUT;
            }
        }
        return OPENCODE_SSE_TIMEOUT;
    }
}
