// Stand-in for the OpenCode server that the embedded harness runs: kept in this process's memory.
// It holds sessions and their messages, publishes OpenCode-shaped events to the event streams of a
// session's directory, and answers a prompt from what it is sent: a message offering a choice
// ("A or B", "A还是B") makes the agent ask a question; one asking to save a note ("note: ...",
// "记录：...") asks leave to write notes.md in the workspace; any other message gets a reply that
// quotes it with the subject (and its description), user and identity tag named in the system prompt.
package com.kingdee.abi.ai.harness.oc.embedded;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.abi.ai.harness.oc.sdk.http.SseEventStream;
import com.kingdee.abi.ai.harness.oc.sdk.model.session.SessionPromptParams;
import com.kingdee.abi.ai.harness.oc.sdk.model.session.SessionStatus;
import com.kingdee.abi.util.LogUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class OpenCodeServer {

    private static final OpenCodeServer INSTANCE = new OpenCodeServer();
    private static final Pattern CHOICE = Pattern.compile("(.+?)(?:\\s+or\\s+|还是)(.+)");
    private static final Pattern NOTE = Pattern.compile("(?:note|记录)[:：]\\s*(.+)", Pattern.DOTALL);

    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> messages = new ConcurrentHashMap<>();
    private final Map<String, String> busy = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> pending = new ConcurrentHashMap<>();
    private final List<Object[]> streams = new CopyOnWriteArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "opencode-agent");
        thread.setDaemon(true);
        return thread;
    });

    private OpenCodeServer() {
    }

    public static OpenCodeServer get() {
        return INSTANCE;
    }

    public static Path workspaceRoot() {
        return Paths.get(System.getProperty("java.io.tmpdir"), System.getProperty("abi.opencode.workspace", "abi-opencode"));
    }

    private static String newId(String prefix) {
        return prefix + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    public JSONObject createSession(String title, String directory) {
        long now = System.currentTimeMillis();
        JSONObject info = new JSONObject(true);
        info.put("id", newId("ses"));
        info.put("title", title != null ? title : "New session");
        info.put("directory", directory);
        info.put("time", new JSONObject(new HashMap<>(Map.of("created", now, "updated", now))));
        sessions.put(info.getString("id"), info);
        messages.put(info.getString("id"), new CopyOnWriteArrayList<>());
        publish(directory, event("session.created", "info", info));
        return info;
    }

    public JSONObject getSession(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    private JSONObject session(String sessionId) {
        JSONObject info = getSession(sessionId);
        if (info == null) {
            throw new IllegalArgumentException("OpenCode session not found: " + sessionId);
        }
        return info;
    }

    public JSONObject updateTitle(String sessionId, String title) {
        JSONObject info = session(sessionId);
        info.put("title", title);
        info.getJSONObject("time").put("updated", System.currentTimeMillis());
        publish(info.getString("directory"), event("session.updated", "info", info));
        return info;
    }

    public boolean deleteSession(String sessionId) {
        JSONObject info = sessions.remove(sessionId);
        messages.remove(sessionId);
        busy.remove(sessionId);
        pending.values().removeIf(p -> sessionId.equals(p.getString("sessionID")));
        if (info != null) {
            publish(info.getString("directory"), event("session.deleted", "info", info));
        }
        return info != null;
    }

    public List<JSONObject> getMessages(String sessionId) {
        session(sessionId);
        return new ArrayList<>(messages.get(sessionId));
    }

    public Map<String, SessionStatus> status(String directory) {
        Map<String, SessionStatus> result = new HashMap<>();
        busy.forEach((id, type) -> {
            JSONObject info = sessions.get(id);
            if (info != null && info.getString("directory").equals(directory)) {
                result.put(id, new SessionStatus(type));
            }
        });
        return result;
    }

    public String statusOf(String sessionId) {
        session(sessionId);
        return busy.getOrDefault(sessionId, "idle");
    }

    /** The pending questions and permission requests of a directory. */
    public List<JSONObject> pending(String directory) {
        return pending.values().stream()
                .filter(p -> directory == null || directory.equals(session(p.getString("sessionID")).getString("directory")))
                .collect(Collectors.toList());
    }

    /** Removes the messages from messageId on (or, given partId, that message's parts from partId on). */
    public JSONObject revert(String sessionId, String messageId, String partId) {
        JSONObject info = session(sessionId);
        List<JSONObject> list = messages.get(sessionId);
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getJSONObject("info").getString("id").equals(messageId)) {
                index = i;
            }
        }
        if (index < 0) {
            throw new IllegalArgumentException("message not found: " + messageId);
        }
        JSONArray parts = list.get(index).getJSONArray("parts");
        int partIndex = -1;
        for (int i = 0; partId != null && i < parts.size(); i++) {
            if (partId.equals(parts.getJSONObject(i).getString("id"))) {
                partIndex = i;
            }
        }
        int from = partIndex > 0 ? index + 1 : index;
        if (partIndex > 0) {
            parts.subList(partIndex, parts.size()).clear();
        }
        list.subList(from, list.size()).clear();
        info.put("revert", new JSONObject(new HashMap<>(Map.of("messageID", messageId))));
        publish(info.getString("directory"), event("session.updated", "info", info));
        return info;
    }

    public boolean abort(String sessionId) {
        JSONObject info = session(sessionId);
        boolean wasBusy = busy.containsKey(sessionId);
        pending.values().removeIf(p -> sessionId.equals(p.getString("sessionID")));
        if (wasBusy) {
            JSONObject error = new JSONObject(new HashMap<>(Map.of("name", "MessageAbortedError", "data", Map.of("message", "aborted"))));
            publish(info.getString("directory"), event("session.error", "sessionID", sessionId, "error", error));
            idle(info);
        }
        return wasBusy;
    }

    public SseEventStream subscribe(String directory) {
        Object[] entry = new Object[2];
        SseEventStream stream = new SseEventStream(() -> streams.remove(entry));
        entry[0] = directory;
        entry[1] = stream;
        stream.offer(event("server.connected").toJSONString());
        streams.add(entry);
        return stream;
    }

    private void publish(String directory, JSONObject event) {
        String data = event.toJSONString();
        for (Object[] entry : streams) {
            if (entry[0].equals(directory)) {
                ((SseEventStream) entry[1]).offer(data);
            }
        }
    }

    private static JSONObject event(String type, Object... properties) {
        JSONObject props = new JSONObject(true);
        for (int i = 0; i < properties.length; i += 2) {
            props.put((String) properties[i], properties[i + 1]);
        }
        JSONObject event = new JSONObject(true);
        event.put("type", type);
        event.put("properties", props);
        return event;
    }

    public void prompt(String sessionId, SessionPromptParams params) {
        JSONObject info = session(sessionId);
        String text = params.getParts().stream().filter(p -> "text".equals(p.get("type")))
                .map(p -> String.valueOf(p.get("text"))).collect(Collectors.joining("\n"));
        busy.put(sessionId, "busy");
        turn(info, () -> {
            String dir = info.getString("directory");
            publish(dir, event("session.status", "sessionID", sessionId, "status", Map.of("type", "busy")));
            addMessage(info, "user", part(sessionId, "text", "text", text));
            Matcher choice = CHOICE.matcher(text);
            Matcher note = NOTE.matcher(text);
            if (note.find()) {
                ask(info, "permission", "edit", "Allow writing notes.md?", List.of(note.group(1).trim()));
            } else if (choice.matches()) {
                ask(info, "question", "question", "Which one do you mean?",
                        List.of(choice.group(1).trim(), choice.group(2).trim()));
            } else {
                String system = params.getSystem() == null ? "" : params.getSystem();
                Matcher description = Pattern.compile("Current subject description:\\s*```\\s*(.*?)\\s*```", Pattern.DOTALL).matcher(system);
                reply(info, String.format("You asked: \"%s\" (%d characters). Subject: %s%s. User: %s. Identity: %s.", text,
                        text.length(), line(system, "User selected subject ID"), description.find() ? " (" + description.group(1) + ")" : "",
                        line(system, "Name"), line(system, "Identity tag")));
            }
        });
    }

    /** Runs an agent step; a failure ends the turn with session.error. */
    private void turn(JSONObject info, Runnable step) {
        worker.submit(() -> {
            try {
                step.run();
            } catch (RuntimeException e) {
                LogUtil.error("OpenCode agent step failed", e);
                JSONObject error = new JSONObject(new HashMap<>(Map.of("name", "UnknownError", "data", Map.of("message", String.valueOf(e.getMessage())))));
                publish(info.getString("directory"), event("session.error", "sessionID", info.getString("id"), "error", error));
                idle(info);
            }
        });
    }

    private static String line(String system, String label) {
        Matcher matcher = Pattern.compile("- " + label + ": (.*)").matcher(system);
        return matcher.find() ? matcher.group(1).trim() : "none";
    }

    private static JSONObject part(String sessionId, String type, Object... fields) {
        JSONObject part = new JSONObject(true);
        part.put("id", newId("prt"));
        part.put("sessionID", sessionId);
        part.put("type", type);
        for (int i = 0; i < fields.length; i += 2) {
            part.put((String) fields[i], fields[i + 1]);
        }
        return part;
    }

    private JSONObject addMessage(JSONObject info, String role, JSONObject part) {
        String sessionId = info.getString("id");
        JSONObject message = new JSONObject(true);
        JSONObject head = new JSONObject(true);
        head.put("id", newId("msg"));
        head.put("sessionID", sessionId);
        head.put("role", role);
        head.put("time", Map.of("created", System.currentTimeMillis()));
        message.put("info", head);
        message.put("parts", new JSONArray());
        messages.get(sessionId).add(message);
        publish(info.getString("directory"), event("message.updated", "info", head));
        addPart(info, message, part);
        return message;
    }

    private void addPart(JSONObject info, JSONObject message, JSONObject part) {
        part.put("messageID", message.getJSONObject("info").getString("id"));
        message.getJSONArray("parts").add(part);
        updatePart(info, part);
    }

    private void updatePart(JSONObject info, JSONObject part) {
        publish(info.getString("directory"), event("message.part.updated", "sessionID", info.getString("id"), "part", part));
    }

    private void ask(JSONObject info, String kind, String tool, String question, List<String> options) {
        String sessionId = info.getString("id");
        JSONObject state = new JSONObject(true);
        state.put("status", "running");
        state.put("input", Map.of("questions", List.of(Map.of("question", question, "options", options))));
        state.put("time", new JSONObject(new HashMap<>(Map.of("start", System.currentTimeMillis()))));
        JSONObject toolPart = part(sessionId, "tool", "tool", tool, "callID", newId("call"), "state", state);
        addMessage(info, "assistant", toolPart);
        JSONObject request = new JSONObject(true);
        request.put("id", newId(kind.equals("question") ? "que" : "per"));
        request.put("kind", kind);
        request.put("sessionID", sessionId);
        request.put("question", question);
        request.put("options", options);
        request.put("part", toolPart);
        pending.put(request.getString("id"), request);
        publish(info.getString("directory"), event(kind + ".asked", "id", request.getString("id"), "sessionID", sessionId,
                "questions", state.getJSONObject("input").get("questions")));
    }

    /** Answers a pending question or permission request: answers null rejects it. */
    public void answer(String requestId, List<List<String>> answers) {
        JSONObject request = pending.remove(requestId);
        if (request == null) {
            throw new IllegalArgumentException("no pending request: " + requestId);
        }
        JSONObject info = session(request.getString("sessionID"));
        turn(info, () -> {
            JSONObject toolPart = request.getJSONObject("part");
            JSONObject state = toolPart.getJSONObject("state");
            state.getJSONObject("time").put("end", System.currentTimeMillis());
            List<String> chosen = answers == null ? List.of()
                    : answers.stream().flatMap(List::stream).collect(Collectors.toList());
            boolean granted = answers != null && !chosen.isEmpty() && !chosen.contains("reject");
            state.put("status", granted ? "completed" : "error");
            state.put(granted ? "output" : "error", granted ? String.join(", ", chosen) : "rejected by the user");
            updatePart(info, toolPart);
            if (!granted) {
                reply(info, "Understood, I will not go on with that.");
            } else if ("permission".equals(request.getString("kind"))) {
                Path file = Paths.get(info.getString("directory"), "notes.md");
                try {
                    Files.createDirectories(file.getParent());
                    Files.write(file, (request.getJSONArray("options").getString(0) + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                reply(info, "Saved the note to notes.md.");
            } else {
                reply(info, "You chose: " + String.join(", ", chosen) + ".");
            }
        });
    }

    private void reply(JSONObject info, String text) {
        String sessionId = info.getString("id");
        JSONObject textPart = part(sessionId, "text", "text", "");
        JSONObject message = addMessage(info, "assistant", textPart);
        for (int i = 0; i < text.length(); i += 16) {
            String delta = text.substring(i, Math.min(text.length(), i + 16));
            textPart.put("text", textPart.getString("text") + delta);
            publish(info.getString("directory"), event("message.part.delta", "sessionID", sessionId,
                    "messageID", message.getJSONObject("info").getString("id"), "partID", textPart.getString("id"),
                    "field", "text", "delta", delta));
        }
        updatePart(info, textPart);
        idle(info);
    }

    private void idle(JSONObject info) {
        String sessionId = info.getString("id");
        busy.remove(sessionId);
        info.getJSONObject("time").put("updated", System.currentTimeMillis());
        publish(info.getString("directory"), event("session.status", "sessionID", sessionId, "status", Map.of("type", "idle")));
        publish(info.getString("directory"), event("session.idle", "sessionID", sessionId));
    }
}
