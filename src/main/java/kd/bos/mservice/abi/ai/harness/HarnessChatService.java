/*
 * Exposes the harness chat operations as byte[] responses. Most public methods read named entries
 * from a parameter map and delegate to the session, interaction, file or feedback domain. They
 * wrap the outcome in a success wrapper, or log the exception and return an error wrapper with
 * code -1. Session message export either writes one JSON file per session under the JVM temp
 * folder or streams them into a temporary zip and returns a download URL. Server management is
 * gated by the passcode access state held in serverAccess, which a completed operation renews.
 * setDBExecutor must run before setTx, because it creates the feedback domain that setTx
 * configures.
 */
package kd.bos.mservice.abi.ai.harness;

import com.alibaba.fastjson.JSONArray;
import com.kingdee.abi.ai.feedback.domain.MessageFeedbackDomain;
import com.kingdee.abi.ai.feedback.model.MessageFeedbackInfo;
import com.kingdee.abi.ai.harness.domain.HarnessFileDomain;
import com.kingdee.abi.ai.harness.domain.HarnessInteractionDomain;
import com.kingdee.abi.ai.harness.domain.HarnessSessionDomain;
import com.kingdee.abi.ai.harness.domain.PasscodeAccess;
import com.kingdee.abi.ai.harness.oc.control.HarnessOperationResult;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.filesystem.manager.FileFactory;
import com.kingdee.abi.filesystem.manager.api.IFile;
import com.kingdee.abi.filesystem.manager.api.IFileWriter;
import com.kingdee.abi.filesystem.manager.model.TempFileType;
import com.kingdee.abi.response.ResponseErrorWrap;
import com.kingdee.abi.response.ResponseSuccessWrap;
import com.kingdee.abi.response.ResponseUtil;
import com.kingdee.abi.util.CloseUtil;
import com.kingdee.abi.util.JsonUtil;
import com.kingdee.abi.util.LogUtil;

import java.io.Closeable;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.mservice.abi.ai.chat.ChatService;
import kd.bos.mservice.abi.ai.delegate.AiServiceDelegate;
import kd.bos.url.UrlService;

/**
 * Routes every call to a domain object it owns, and overrides the executor and transaction setters
 * so those domains share the inherited database wiring.
 */
public class HarnessChatService extends ChatService {

    /**
     * Serves session creation, listing, search, access, detail, messages, export, abort, revert
     * and question lookup; it receives the executor and transaction manager through the overridden
     * setters.
     */
    private final HarnessSessionDomain sessionDomain = new HarnessSessionDomain();

    /**
     * Handles replies and rejections for pending questions and permission requests; unlike the
     * session domain, it is given no executor or transaction manager here.
     */
    private final HarnessInteractionDomain interactionDomain = new HarnessInteractionDomain();

    /**
     * Answers file status and file content reads for a session.
     */
    private final HarnessFileDomain fileDomain = new HarnessFileDomain();
    /**
     * Holds the passcode access state that getServerAccessState, updateServerAccess and
     * manageServer all read or change, for the life of this service object.
     */
    private final PasscodeAccess serverAccess = new PasscodeAccess();
    /**
     * Runs the status, restart and reload server operations that manageServer dispatches to.
     */
    private final HarnessServerCommandExecutor serverCommandExecutor = new HarnessServerCommandExecutor();

    /**
     * Stays null until setDBExecutor builds it, so messageFeedback, getMessageFeedbacks and setTx
     * depend on that call having happened first.
     */
    private MessageFeedbackDomain feedbackDomain;

    /**
     * 创建新的 OpenCode Session
     */
    public byte[] createSession(Map<String, Object> params) {
        try {
            // A null params map or a non-String value under these keys throws here, and the catch
            // turns it into the generic -1 error response.
            String title = (String) params.get("title");
            String subjectId = (String) params.get("subjectId");

            Object result = sessionDomain.createSession(title, subjectId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("createSession failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "create session failed"));
        }
    }

    /**
     * 查询所有 OpenCode Session 列表
     */
    public byte[] listSessions(Map<String, Object> params) {
        try {
            Object result = sessionDomain.listSessions();
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("listSessions failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "list session failed"));
        }
    }

    /**
     * 搜索 OpenCode Session 列表
     */
    public byte[] searchSessions(Map<String, Object> params) {
        try {
            // Each value is read only when params is non-null; a missing keyword, userId or time
            // bound is passed on as null.
            String keyword = params == null ? null : toString(params.get("keyword"));
            String userId = params == null ? null : toString(params.get("userId"));
            // toLong gives null for an absent or blank value and throws on non-numeric text, which
            // ends in the generic search error.
            Long startTime = params == null ? null : toLong(params.get("startTime"));
            Long endTime = params == null ? null : toLong(params.get("endTime"));
            // pageNo defaults to 1 and pageSize to 20 when absent or blank; a non-numeric value
            // makes Integer.parseInt throw.
            int pageNo = toInt(params == null ? null : params.get("pageNo"), 1);
            int pageSize = toInt(params == null ? null : params.get("pageSize"), 20);

            Object result = sessionDomain.searchSessions(keyword, startTime, endTime, userId, pageNo, pageSize);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("searchSessions failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "search session failed"));
        }
    }

    /**
     * 凭口令开启或关闭会话访问权限
     */
    public byte[] updateSessionAccess(Map<String, Object> params) {
        try {
            // toBoolean enables only for the text true in any case, so a missing value, or one
            // such as 1 or yes, requests disabling.
            boolean enable = toBoolean(params == null ? null : params.get("enable"));
            String passcode = params == null ? null : toString(params.get("passcode"));

            Object result = sessionDomain.updateSessionAccess(enable, passcode);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("updateSessionAccess failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "authentication failed"));
        }
    }

    /**
     * 获取指定交流会话的完整详情
     */
    public byte[] getSessionDetail(Map<String, Object> params) {
        try {
            // Unlike the cast used elsewhere, toString accepts any value type, so a numeric
            // sessionId is passed on as its text.
            String sessionId = params == null ? null : toString(params.get("sessionId"));

            Object result = sessionDomain.getSessionDetail(sessionId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("getSessionDetail failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "get session detail failed"));
        }
    }

    /**
     * 删除指定的对话
     */
    public byte[] deleteSession(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");

            // The session is deleted first, and its dashboards are removed afterwards on a
            // best-effort basis.
            Object result = sessionDomain.deleteSession(sessionId);
            // 删除该会话关联的看板
            try {
                AiServiceDelegate.deleteDashboardsBySessionId(sessionId);
            } catch (Exception ex) {
                // A dashboard failure is only logged as a warning, so the response still reports
                // the session deletion as successful.
                LogUtil.warn("deleteDashboardsBySessionId failed for session " + sessionId + ": " + ex.getMessage());
            }
            LogUtil.info("deleteSession success, sessionId: " + sessionId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("deleteSession failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "delete session failed"));
        }
    }

    /**
     * 获取指定会话的消息历史
     */
    public byte[] getMessages(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");

            Object result = sessionDomain.getMessages(sessionId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("getMessages failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "get messages failed"));
        }
    }

    /**
     * 导出 OpenCode Session messages，写入指定目录或打包为 zip
     */
    public byte[] exportOpenCodeSessionMessages(Map<String, Object> params) {
        try {
            Object sessionIdsParam = params == null ? null : params.get("sessionIds");
            // The key must be present, and it must also yield at least one non-blank id after
            // parsing.
            if (sessionIdsParam == null) {
                return ResponseUtil.output(new ResponseErrorWrap(-1, "sessionIds is required"));
            }
            List<String> sessionIds = parseSessionIds(sessionIdsParam);
            // Input such as an empty list or a string of commas parses to nothing and gets the
            // same required error.
            if (sessionIds.isEmpty()) {
                return ResponseUtil.output(new ResponseErrorWrap(-1, "sessionIds is required"));
            }

            // Zip export takes precedence and ignores exportPath entirely.
            if (isZipExport(params)) {
                return ResponseUtil.output(new ResponseSuccessWrap(exportSessionMessagesZip(sessionIds)));
            }

            Object exportPathParam = params == null ? null : params.get("exportPath");
            String exportPath = exportPathParam == null ? null : String.valueOf(exportPathParam);
            if (isBlank(exportPath)) {
                return ResponseUtil.output(new ResponseErrorWrap(-1, "exportPath and sessionIds are required"));
            }

            // The export folder is kept inside the temporary folder; a relative path is taken from there.
            Path exportRoot = Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize();
            // resolve keeps an absolute exportPath unchanged and joins a relative one to the root,
            // and normalize collapses .. segments before the check. With root /tmp, reports/a
            // gives /tmp/reports/a, while ../etc gives /etc and is refused.
            Path exportDir = exportRoot.resolve(exportPath).normalize();
            if (!exportDir.startsWith(exportRoot)) {
                return ResponseUtil.output(new ResponseErrorWrap(-1, "exportPath must be inside " + exportRoot));
            }
            // Creates any missing parent folders, and succeeds if the folder already exists.
            Files.createDirectories(exportDir);

            // Insertion-ordered maps keep the results in the order the ids were requested; files
            // maps an id to its written path, and failures maps an id to its error text.
            Map<String, String> files = new LinkedHashMap<String, String>();
            Map<String, String> failures = new LinkedHashMap<String, String>();
            for (String sessionId : sessionIds) {
                try {
                    // Applies the same containment rule to each id. An id such as ../x resolves
                    // outside exportDir and is recorded as a failure instead of being written.
                    Path sessionFile = exportDir.resolve(sessionId + ".json").normalize();
                    if (!sessionFile.startsWith(exportDir)) {
                        throw new IllegalArgumentException("invalid sessionId: " + sessionId);
                    }
                    // A failure for one session is caught inside the loop, so the remaining
                    // sessions are still exported.
                    String json = JsonUtil.encodeToString(sessionDomain.getMessages(sessionId));
                    // CREATE with TRUNCATE_EXISTING overwrites a file left by an earlier export of
                    // the same session.
                    Files.write(sessionFile, json.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                    files.put(sessionId, sessionFile.toString());
                } catch (Exception e) {
                    // The failure text is the exception's simple class name, followed by its
                    // message when it has one, for example IllegalArgumentException: invalid
                    // sessionId: ../x.
                    failures.put(sessionId, e.getClass().getSimpleName() + (isBlank(e.getMessage()) ? "" : ": " + e.getMessage()));
                }
            }

            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("exportDir", exportDir.toString());
            // total counts the ids as parsed, duplicates included, while the maps key by id. A
            // repeated id rewrites the same file and counts once in successCount.
            result.put("total", sessionIds.size());
            result.put("successCount", files.size());
            result.put("failedCount", failures.size());
            result.put("files", files);
            result.put("failures", failures);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("exportOpenCodeSessionMessages failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "export openCode session messages failed"));
        }
    }

    /**
     * Accepts either a collection or text, and always returns a fresh list of trimmed, non-blank
     * ids in input order, with duplicates kept.
     */
    private List<String> parseSessionIds(Object sessionIdsParam) {
        List<String> sessionIds = new ArrayList<String>();
        if (sessionIdsParam instanceof Collection) {
            for (Object item : (Collection<?>) sessionIdsParam) {
                // Each collection element is turned into text with String.valueOf; null elements
                // and elements whose text is blank are skipped.
                if (item != null && !isBlank(String.valueOf(item))) {
                    sessionIds.add(String.valueOf(item).trim());
                }
            }
            return sessionIds;
        }

        String sessionIdsText = String.valueOf(sessionIdsParam).trim();
        // Text starting with [ is decoded as a JSON array of strings; anything else is split on
        // commas, so a, b,,c gives a, b and c.
        List<String> rawSessionIds = sessionIdsText.startsWith("[")
                ? JsonUtil.decodeFromStringToList(sessionIdsText, String.class)
                : Arrays.asList(sessionIdsText.split(","));
        for (String sessionId : rawSessionIds) {
            if (!isBlank(sessionId)) {
                sessionIds.add(sessionId.trim());
            }
        }
        return sessionIds;
    }

    /**
     * Decides zip export either from a format-like value equal to zip or application/zip
     * (case-insensitive, trimmed) or from a boolean flag.
     */
    private boolean isZipExport(Map<String, Object> params) {
        if (params == null) {
            return false;
        }
        // Only the first non-null of format, exportFormat and responseType is examined. With
        // format json and exportFormat zip, the result depends on the boolean flags alone.
        Object format = params.get("format");
        if (format == null) {
            format = params.get("exportFormat");
        }
        if (format == null) {
            format = params.get("responseType");
        }
        if (format != null) {
            String formatText = String.valueOf(format).trim();
            if ("zip".equalsIgnoreCase(formatText) || "application/zip".equalsIgnoreCase(formatText)) {
                return true;
            }
        }

        // The flag must be an actual Boolean object; the string true in either key does not select
        // zip.
        Object exportAsZip = params.get("exportAsZip");
        if (exportAsZip == null) {
            exportAsZip = params.get("asZip");
        }
        return exportAsZip instanceof Boolean && (Boolean) exportAsZip;
    }

    /**
     * Writes each session's messages as a JSON entry into a temporary export file, and returns its
     * identifiers, download URL and success and failure counts. It cleans the file up when an
     * exception escapes.
     */
    private Map<String, Object> exportSessionMessagesZip(List<String> sessionIds) throws Exception {
        IFile exportFile = null;
        IFileWriter fileWriter = null;
        ZipOutputStream zipOutputStream = null;
        Map<String, String> failures = new LinkedHashMap<String, String>();
        try {
            // The temporary file's name becomes exportUuid in the result, which the download URL
            // uses to find the file again.
            exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
            fileWriter = exportFile.createWriter();
            OutputStream outputStream = fileWriter.getOutputStream();
            zipOutputStream = new ZipOutputStream(outputStream);

            for (String sessionId : sessionIds) {
                try {
                    String json = JsonUtil.encodeToString(sessionDomain.getMessages(sessionId));
                    // Messages are fetched before the entry is opened, so a fetch failure adds no
                    // entry. Two ids that sanitize to the same name, such as a/b and a_b, make
                    // putNextEntry throw ZipException for the second one, which is then recorded
                    // as a failure.
                    zipOutputStream.putNextEntry(new ZipEntry(toSafeSessionMessageFileName(sessionId)));
                    zipOutputStream.write(json.getBytes(StandardCharsets.UTF_8));
                    zipOutputStream.closeEntry();
                } catch (Exception e) {
                    failures.put(sessionId, e.getClass().getSimpleName() + (isBlank(e.getMessage()) ? "" : ": " + e.getMessage()));
                }
            }
            // When any session failed, a _failures.json entry with the id-to-error map is added so
            // that the downloaded archive carries the failure details.
            if (!failures.isEmpty()) {
                zipOutputStream.putNextEntry(new ZipEntry("_failures.json"));
                zipOutputStream.write(JsonUtil.encodeToString(failures).getBytes(StandardCharsets.UTF_8));
                zipOutputStream.closeEntry();
            }
            // finish writes the zip's central directory before the result is built, so the file is
            // complete even though closing happens later in finally.
            zipOutputStream.finish();

            String fileName = buildSessionMessagesZipFileName(sessionIds);
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("exportUuid", exportFile.getName());
            result.put("fileName", fileName);
            result.put("downloadUrl", buildDownloadUrl(exportFile.getName(), fileName));
            result.put("total", sessionIds.size());
            // Derived rather than counted: three ids with one failure give successCount 2. A
            // repeated id that fails as a duplicate entry shares one failures key, so its failure
            // counts once.
            result.put("successCount", sessionIds.size() - failures.size());
            result.put("failedCount", failures.size());
            result.put("failures", failures);
            return result;
        } catch (Exception e) {
            // A failure outside the per-session loop discards the temporary file and rethrows, so
            // the caller returns its generic export error.
            FileFactory.clearFile(exportFile);
            throw e;
        } finally {
            // Runs on both success and failure, closing the zip stream first and then the writer.
            CloseUtil.close(new Closeable[]{zipOutputStream});
            if (fileWriter != null) {
                fileWriter.close(null);
            }
        }
    }

    private String toSafeSessionMessageFileName(String sessionId) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so a/b c gives a_b_c.json; a null or empty id gives session.json.
        String safeName = sessionId == null ? "" : sessionId.replaceAll("[^A-Za-z0-9._-]", "_");
        if (isBlank(safeName)) {
            safeName = "session";
        }
        return safeName + ".json";
    }

    private String buildSessionMessagesZipFileName(List<String> sessionIds) {
        // Only a single-id export is named after its session; more ids, or an id that sanitizes to
        // blank, fall back to the fixed default name.
        if (sessionIds.size() == 1) {
            String sessionId = sessionIds.get(0);
            String safeName = sessionId == null ? "" : sessionId.replaceAll("[^A-Za-z0-9._-]", "_");
            if (!isBlank(safeName)) {
                return safeName + ".zip";
            }
        }
        return "opencode-session-messages.zip";
    }

    private String buildDownloadUrl(String exportUuid, String fileName) {
        // The file name built above holds only letters, digits, dot, underscore and hyphen, and is
        // inserted into the query string as is.
        return String.format("%s/abi/downloadFile.do?isExport=true&exportUuid=%s&fileName=%s",
                UrlService.getDomainContextUrl(), exportUuid, fileName);
    }

    /**
     * 中断指定会话当前运行的任务
     */
    public byte[] abortSession(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");

            // The domain's result is returned unchanged, and the success is logged with the
            // session id.
            Object result = sessionDomain.abortSession(sessionId);
            LogUtil.info("abortSession success, sessionId: " + sessionId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("abortSession failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "abort session failed"));
        }
    }

    /**
     * 获取指定会话的详情
     */
    public byte[] getSession(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");

            // Unlike getSessionDetail, this reads sessionId with a cast, so a non-String value
            // leads to the generic error.
            Object result = sessionDomain.getSession(sessionId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("getSession failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "get session failed"));
        }
    }

    /**
     * 获取指定的 session 的状态
     */
    public byte[] getSessionStatus(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");

            Object result = sessionDomain.getSessionStatus(sessionId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("getSessionStatus failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "get session status failed"));
        }
    }

    /**
     * 更新指定的 session 的标题
     */
    public byte[] updateSessionTitle(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");
            String title = (String) params.get("title");

            Object result = sessionDomain.updateSessionTitle(sessionId, title);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("updateSessionTitle failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "update session title failed"));
        }
    }

    /**
     * 更新指定的 session 的主题ID
     */
    public byte[] updateSubjectId(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");
            String subjectId = (String) params.get("subjectId");

            Object result = sessionDomain.updateSubjectId(sessionId, subjectId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("updateSubjectId failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "update subject id failed"));
        }
    }

    /**
     * 撤销 session 的执行，回滚到之前的消息状态
     */
    public byte[] revertSession(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");
            String messageId = (String) params.get("messageId");
            // messageId takes precedence, and messageID is read only when the camel-case key is
            // absent or null; partId and partID follow the same rule.
            if (messageId == null) {
                messageId = (String) params.get("messageID");
            }
            String partId = (String) params.get("partId");
            if (partId == null) {
                partId = (String) params.get("partID");
            }

            Object result = sessionDomain.revertSession(sessionId, messageId, partId);
            LogUtil.info("revertSession success, sessionId: " + sessionId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("revertSession failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "revert session failed"));
        }
    }

    /**
     * 获取待处理的交互问题
     */
    public byte[] getQuestion(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");

            Object result = sessionDomain.getQuestion(sessionId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("getQuestion failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "get question failed"));
        }
    }

    /**
     * 回复交互问题
     */
    public byte[] replyQuestion(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");
            String requestId = (String) params.get("requestId");
            // parseAnswers normalizes the JSON array or list form into one list of strings per
            // question before it reaches the interaction domain.
            List<List<String>> answers = parseAnswers(params.get("answers"));

            Object result = interactionDomain.replyQuestion(sessionId, requestId, answers);
            LogUtil.info("replyQuestion success, sessionId: " + sessionId + ", requestId: " + requestId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("replyQuestion failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "reply question failed"));
        }
    }

    /**
     * 拒绝交互问题
     */
    public byte[] rejectQuestion(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");
            String requestId = (String) params.get("requestId");

            Object result = interactionDomain.rejectQuestion(sessionId, requestId);
            LogUtil.info("rejectQuestion success, sessionId: " + sessionId + ", requestId: " + requestId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("rejectQuestion failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "reject question failed"));
        }
    }

    /**
     * 回复权限请求
     */
    public byte[] replyPermission(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");
            String permissionId = (String) params.get("permissionId");
            String reply = (String) params.get("reply");

            // reply is passed through as given; its accepted values are decided by the interaction
            // domain.
            Object result = interactionDomain.replyPermission(sessionId, permissionId, reply);
            LogUtil.info("replyPermission success, sessionId: " + sessionId + ", permissionId: " + permissionId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("replyPermission failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "reply permission failed"));
        }
    }

    /**
     * 列出指定会话的文件状态
     */
    public byte[] listFileStatus(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");

            Object result = fileDomain.listFileStatus(sessionId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("listFileStatus failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "list file status failed"));
        }
    }

    /**
     * 读取指定文件的内容
     */
    public byte[] readFileContent(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");
            String filePath = (String) params.get("filePath");

            Object result = fileDomain.readFileContent(sessionId, filePath);
            LogUtil.info("readFileContent success, sessionId: " + sessionId + ", filePath: " + filePath);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (IllegalArgumentException e) {
            LogUtil.warn("readFileContent parameter error: " + e.getMessage());
            return ResponseUtil.output(new ResponseErrorWrap(-1, e.getMessage()));
        } catch (Exception e) {
            LogUtil.error("readFileContent failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "read file content failed"));
        }
    }

    /**
     * 设置数据库执行器，同时传递给会话域并创建反馈域
     */
    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        // Each call builds a new feedback domain around the given executor, replacing any earlier
        // one together with whatever transaction manager it held.
        super.setDBExecutor(dbExecutor);
        sessionDomain.setDBExecutor(dbExecutor);
        feedbackDomain = new MessageFeedbackDomain(dbExecutor);
    }

    /**
     * 设置事务管理器，同时传递给会话域和反馈域
     */
    @Override
    public void setTx(ITransactionManagement tx) {
        super.setTx(tx);
        sessionDomain.setTransactionManagement(tx);
        // Needs feedbackDomain to exist, so calling this before setDBExecutor throws
        // NullPointerException.
        feedbackDomain.setTransactionManagement(tx);
    }

    /**
     * 解析 answers 参数
     * JSONArray 中的子 JSONArray 转换为 List<List<String>> 格式
     */
    private List<List<String>> parseAnswers(Object answersObj) {
        // Returns a new list in every case except the List branch, which passes the input object
        // through.
        if (answersObj == null) {
            return new ArrayList<List<String>>();
        }

        // 如果是 JSONArray，需要特殊处理
        if (answersObj instanceof JSONArray) {
            JSONArray outerArray = (JSONArray) answersObj;
            List<List<String>> result = new ArrayList<List<String>>();

            for (int i = 0; i < outerArray.size(); i++) {
                Object inner = outerArray.get(i);
                // Nested arrays become inner lists, and any other element becomes a one-item list
                // of its text, so [["a","b"],"c"] gives [[a, b], [c]].
                if (inner instanceof JSONArray) {
                    JSONArray innerArray = (JSONArray) inner;
                    List<String> innerList = new ArrayList<String>();
                    for (int j = 0; j < innerArray.size(); j++) {
                        // getString converts each element to its text form, so numbers in an
                        // answer array arrive as strings.
                        innerList.add(innerArray.getString(j));
                    }
                    result.add(innerList);
                } else {
                    // 如果不是 JSONArray，当作字符串列表处理
                    List<String> singleItem = new ArrayList<String>();
                    singleItem.add(String.valueOf(inner));
                    result.add(singleItem);
                }
            }

            return result;
        }

        // 如果已经是 List 类型，直接返回
        if (answersObj instanceof List) {
            // A plain List is returned as given, without checking or converting its elements.
            return (List<List<String>>) answersObj;
        }

        // Any other type, such as a single string, is treated as no answers.
        return new ArrayList<List<String>>();
    }

    private boolean isBlank(String value) {
        // Whitespace-only text counts as blank, which the parsers and export checks rely on.
        return value == null || value.trim().isEmpty();
    }

    private String toString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private Long toLong(Object value) {
        if (value == null || isBlank(String.valueOf(value))) {
            return null;
        }
        return Long.valueOf(String.valueOf(value));
    }

    private int toInt(Object value, int defaultValue) {
        return value == null || isBlank(String.valueOf(value))
                ? defaultValue
                : Integer.parseInt(String.valueOf(value));
    }

    private boolean toBoolean(Object value) {
        // Boolean.parseBoolean is true only for the text true ignoring case, so any other value,
        // including 1, gives false.
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * 保存消息点赞/点踩反馈
     */
    public byte[] messageFeedback(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");
            String messageId = (String) params.get("messageId");
            String status = (String) params.get("status");
            String content = (String) params.get("content");

            // The feedback is only stored, and the success response carries no data.
            feedbackDomain.saveFeedback(sessionId, messageId, status, content);
            return ResponseUtil.output(new ResponseSuccessWrap(null));
        } catch (Exception e) {
            LogUtil.error("messageFeedback failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "message feedback failed"));
        }
    }

    /**
     * 查询指定会话的所有消息反馈记录
     */
    public byte[] getMessageFeedbacks(Map<String, Object> params) {
        try {
            String sessionId = (String) params.get("sessionId");
            // The feedbacks are returned as the domain's map of MessageFeedbackInfo values,
            // without further conversion.
            Map<String, MessageFeedbackInfo> feedbacks = feedbackDomain.getFeedbacks(sessionId);
            return ResponseUtil.output(new ResponseSuccessWrap(feedbacks));
        } catch (Exception e) {
            LogUtil.error("getMessageFeedbacks failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "get message feedbacks failed"));
        }
    }

    /**
     * Reports only whether access is currently active. It has no try/catch, so an exception from
     * hasActiveAccess propagates to the caller.
     */
    public byte[] getServerAccessState(Map<String, Object> params) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("authenticated", serverAccess.hasActiveAccess());
        return ResponseUtil.output(new ResponseSuccessWrap(result));
    }

    public byte[] updateServerAccess(Map<String, Object> params) {
        try {
            boolean enable = toBoolean(params == null ? null : params.get("enable"));
            String passcode = params == null ? null : toString(params.get("passcode"));
            // The response carries the authenticated flag returned by updateAccess; enable false
            // is passed on just like enable true.
            boolean authenticated = serverAccess.updateAccess(enable, passcode);
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("authenticated", authenticated);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("updateServerAccess failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "server management authentication failed"));
        }
    }

    public byte[] manageServer(Map<String, Object> params) {
        try {
            // Every operation, including status, is refused unless access is currently active.
            if (!serverAccess.hasActiveAccess()) {
                return ResponseUtil.output(new ResponseErrorWrap(-1, "server management authentication required"));
            }
            String operation = params == null ? "" : toString(params.get("operation"));
            // A missing operation becomes the empty string, because switching on a null String
            // throws NullPointerException; it then falls to the unknown-operation branch.
            operation = operation == null ? "" : operation;
            HarnessOperationResult result;
            switch (operation) {
                case "status":
                    result = serverCommandExecutor.status();
                    break;
                case "restart":
                    result = serverCommandExecutor.restart();
                    break;
                case "reload":
                    result = serverCommandExecutor.reload();
                    break;
                default:
                    LogUtil.warn("manageServer unknown operation: " + operation);
                    return ResponseUtil.output(new ResponseErrorWrap(-1, "unknown server management operation"));
            }
            // An operation that did not complete returns its own message as the error, and access
            // is not renewed.
            if (!result.isCompleted()) {
                return ResponseUtil.output(new ResponseErrorWrap(-1, result.getMessage()));
            }
            // Access is renewed only after a completed operation, so repeated successful
            // management calls keep the access active.
            serverAccess.renewAccess();
            LogUtil.info("manageServer success, operation: " + operation);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            LogUtil.error("manageServer failed", e);
            return ResponseUtil.output(new ResponseErrorWrap(-1, "operation failed"));
        }
    }

}
