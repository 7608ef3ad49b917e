// Stand-in for the BI engine's harness chat sessions: each session row (t_abi_harness_session)
// belongs to the user who opened it; its title, messages and state are kept by the in-process
// OpenCode server, in the user's workspace folder. A user reaches only his own sessions, unless he
// opened session access with the passcode (system property abi.harness.passcode) for 30 minutes.
package com.kingdee.abi.ai.harness.domain;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.abi.ai.harness.oc.OpenCodeClientFactory;
import com.kingdee.abi.ai.harness.oc.embedded.OpenCodeServer;
import com.kingdee.abi.ai.harness.oc.sdk.OpenCodeClient;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.filesystem.manager.FileFactory;
import com.kingdee.abi.filesystem.manager.api.IFile;
import com.kingdee.abi.filesystem.manager.api.IFileWriter;
import com.kingdee.abi.filesystem.manager.model.TempFileType;
import com.kingdee.abi.common.session.SessionUtil;
import com.kingdee.abi.util.JsonUtil;

import kd.bos.context.RequestContext;

public class HarnessSessionDomain {

    private IDBExecutor db;
    private ITransactionManagement tx;

    public void setDBExecutor(IDBExecutor db) {
        this.db = db;
    }

    public void setTransactionManagement(ITransactionManagement tx) {
        this.tx = tx;
    }

    /** Whether the session exists and belongs to the current user. */
    public boolean existsUserSession(String sessionId) {
        UserContext user = UserContext.getCurrent();
        try {
            return db.query("SELECT 1 FROM t_abi_harness_session WHERE fid = ? AND fuserid = ?",
                    new Object[]{sessionId, user == null ? null : user.getUserId()}, rs -> rs.next());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Writes the session (its info and messages) to a temporary export file; answers the file name. */
    public String exportSession(String sessionId) {
        Map<String, Object> export = new LinkedHashMap<>();
        export.put("info", OpenCodeClientFactory.getClient().session().get(sessionId));
        export.put("messages", OpenCodeClientFactory.getClient().session().messages(sessionId));
        try {
            IFile file = FileFactory.newTempFile(TempFileType.EXPORT);
            IFileWriter writer = file.createWriter();
            writer.getOutputStream().write(JsonUtil.encodeToString(export).getBytes(StandardCharsets.UTF_8));
            writer.close(null);
            return file.getName();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static final String ACCESS_KEY = "abi:harness:session:access:";

    private static String currentUserId() {
        return String.valueOf(RequestContext.get().getCurrUserId());
    }

    private static OpenCodeClient.SessionApi oc() {
        return OpenCodeClientFactory.getClient().session();
    }

    private List<String[]> rows(String where, Object... params) throws SQLException {
        return db.query("SELECT fid, fuserid, fsubjectid FROM t_abi_harness_session" + where, params, rs -> {
            List<String[]> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3)});
            }
            return rows;
        });
    }

    private Map<String, Object> view(String[] row) {
        JSONObject info = oc().get(row[0]);
        if (info == null) {
            return null;
        }
        Map<String, Object> session = new LinkedHashMap<>(info);
        session.remove("directory");
        session.put("userId", row[1]);
        session.put("subjectId", row[2]);
        return session;
    }

    /** The session's row when the current user may reach it; IllegalArgumentException otherwise. */
    private String[] own(String sessionId) throws SQLException {
        List<String[]> rows = rows(" WHERE fid = ?", sessionId);
        if (rows.isEmpty() || !(rows.get(0)[1].equals(currentUserId()) || hasSessionAccess())) {
            throw new IllegalArgumentException("session not found: " + sessionId);
        }
        return rows.get(0);
    }

    private boolean hasSessionAccess() {
        return SessionUtil.getGlobalSessionImpl().get(ACCESS_KEY + currentUserId()) != null;
    }

    public Map<String, Object> createSession(String title, String subjectId) throws Exception {
        String userId = currentUserId();
        java.nio.file.Path directory = OpenCodeServer.workspaceRoot().resolve("u" + userId);
        Files.createDirectories(directory);
        JSONObject info = oc().create(title, directory.toString());
        db.execute("INSERT INTO t_abi_harness_session (fid, fuserid, fsubjectid) VALUES (?, ?, ?)",
                new Object[]{info.getString("id"), userId, subjectId});
        return view(new String[]{info.getString("id"), userId, subjectId});
    }

    /** The current user's sessions, the latest changed first. */
    public List<Map<String, Object>> listSessions() throws SQLException {
        return sorted(rows(" WHERE fuserid = ?", currentUserId()));
    }

    private List<Map<String, Object>> sorted(List<String[]> rows) {
        return rows.stream().map(this::view).filter(s -> s != null)
                .sorted(Comparator.comparingLong((Map<String, Object> s) -> ((JSONObject) s.get("time")).getLongValue("updated")).reversed())
                .collect(Collectors.toList());
    }

    /** Sessions by title keyword and creation time (ms); other users' ones only with session access. */
    public Map<String, Object> searchSessions(String keyword, Long startTime, Long endTime, String userId, int pageNo, int pageSize)
            throws SQLException {
        if (userId != null && !userId.isEmpty() && !userId.equals(currentUserId()) && !hasSessionAccess()) {
            throw new IllegalStateException("session access is required to search other users' sessions");
        }
        String who = userId != null && !userId.isEmpty() ? userId : hasSessionAccess() ? null : currentUserId();
        List<Map<String, Object>> found = sorted(who == null ? rows("") : rows(" WHERE fuserid = ?", who)).stream().filter(s -> {
            long created = ((JSONObject) s.get("time")).getLongValue("created");
            String title = String.valueOf(s.get("title")).toLowerCase();
            return (keyword == null || title.contains(keyword.toLowerCase())) && (startTime == null || created >= startTime)
                    && (endTime == null || created <= endTime);
        }).collect(Collectors.toList());
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("total", found.size());
        page.put("pageNo", pageNo);
        page.put("pageSize", pageSize);
        page.put("rows", found.stream().skip((long) (pageNo - 1) * pageSize).limit(pageSize).collect(Collectors.toList()));
        return page;
    }

    /** Opens (with the passcode) or closes the current user's access to all sessions. */
    public Map<String, Object> updateSessionAccess(boolean enable, String passcode) {
        String key = ACCESS_KEY + currentUserId();
        if (enable) {
            String expected = System.getProperty("abi.harness.passcode");
            if (expected == null || !expected.equals(passcode)) {
                throw new IllegalArgumentException("wrong passcode");
            }
            SessionUtil.getGlobalSessionImpl().put(key, "1");
            SessionUtil.getGlobalSessionImpl().expireAfter(key, 30, TimeUnit.MINUTES);
        } else {
            SessionUtil.getGlobalSessionImpl().remove(key);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("enabled", enable);
        return result;
    }

    public Map<String, Object> getSession(String sessionId) throws SQLException {
        return view(own(sessionId));
    }

    public Map<String, Object> getSessionDetail(String sessionId) throws SQLException {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("session", getSession(sessionId));
        detail.put("status", OpenCodeServer.get().statusOf(sessionId));
        detail.put("messages", oc().messages(sessionId));
        detail.put("questions", getQuestion(sessionId));
        return detail;
    }

    public Map<String, Object> getSessionStatus(String sessionId) throws SQLException {
        own(sessionId);
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("sessionId", sessionId);
        status.put("type", OpenCodeServer.get().statusOf(sessionId));
        return status;
    }

    public List<JSONObject> getMessages(String sessionId) throws SQLException {
        own(sessionId);
        return oc().messages(sessionId);
    }

    public List<JSONObject> getQuestion(String sessionId) throws SQLException {
        own(sessionId);
        return OpenCodeClientFactory.getClient().question().list(null).stream()
                .filter(q -> sessionId.equals(q.getString("sessionID"))).collect(Collectors.toList());
    }

    public boolean deleteSession(String sessionId) throws SQLException {
        own(sessionId);
        oc().delete(sessionId);
        return db.execute("DELETE FROM t_abi_harness_session WHERE fid = ?", new Object[]{sessionId}) > 0;
    }

    public boolean abortSession(String sessionId) throws SQLException {
        own(sessionId);
        return oc().abort(sessionId);
    }

    public Map<String, Object> updateSessionTitle(String sessionId, String title) throws SQLException {
        String[] row = own(sessionId);
        oc().update(sessionId, title);
        return view(row);
    }

    public Map<String, Object> updateSubjectId(String sessionId, String subjectId) throws SQLException {
        String[] row = own(sessionId);
        db.execute("UPDATE t_abi_harness_session SET fsubjectid = ? WHERE fid = ?", new Object[]{subjectId, sessionId});
        return view(new String[]{row[0], row[1], subjectId});
    }

    public Map<String, Object> revertSession(String sessionId, String messageId, String partId) throws SQLException {
        String[] row = own(sessionId);
        oc().revert(sessionId, messageId, partId);
        return view(row);
    }
}
