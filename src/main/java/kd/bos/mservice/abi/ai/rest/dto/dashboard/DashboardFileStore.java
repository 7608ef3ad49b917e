/*
 * Persists dashboards as JSON documents in the AI_DASHBOARD file type, one file per generated
 * UUID. A per-session index file lists those ids so that a session's dashboards can be removed
 * together. Every update reads the whole document, changes it in memory, deletes the stored file
 * and writes it again, and readFile, writeFile and deleteFileQuietly are the only methods that
 * touch storage. saveQueries and previewMergedQueries share applyQueryMerges, so a preview shows
 * what a save would store.
 */
package kd.bos.mservice.abi.ai.rest.dto.dashboard;

import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.filesystem.manager.FileFactory;
import com.kingdee.abi.filesystem.manager.api.IFile;
import com.kingdee.abi.filesystem.manager.api.IFileUpdater;
import com.kingdee.abi.filesystem.manager.api.IFileVisitor;
import com.kingdee.abi.filesystem.manager.api.IWriteCall;
import com.kingdee.abi.filesystem.manager.model.PersistentFileType;
import com.kingdee.abi.filesystem.stream.ABIInputStream;
import com.kingdee.abi.util.CloseUtil;
import com.kingdee.abi.util.JsonUtil;
import com.kingdee.abi.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 仪表板共享存储（每仪表板独立文件 + 会话索引）
 * <p>
 * <b>文件设计：</b>
 * <ul>
 *   <li>每个仪表板独立文件，文件名 = dashboardId（UUID，全局唯一）</li>
 *   <li>会话索引文件，文件名 = "sidx_" + sessionId，存储该会话创建的仪表板 ID 列表</li>
 *   <li>文件类型均为 {@link PersistentFileType#AI_DASHBOARD}</li>
 * </ul>
 * <p>
 * <b>数据格式（仪表板文件）：</b>
 * <pre>
 * {
 *   "dashboardId": "uuid-xxx",
 *   "subjectId": "course001",
 *   "sessionId": "session-001",
 *   "name": "销售仪表板",
 *   "createdAt": "&lt;Date.toString()&gt;",
 *   "queries": {
 *     "salesKpi": { "queryKey": "salesKpi", "queryType": "0", "queryParams": "...", "filterParams": [...] },
 *     "salesByCompany": { "queryKey": "salesByCompany", "queryType": "1", ... },
 *     "filterOptions": { "queryKey": "filterOptions", "queryType": "2", ... }
 *   }
 * }
 * </pre>
 *
 */
public class DashboardFileStore {

    /**
     * Dashboard files and session index files are both looked up under this single type by file
     * name alone.
     */
    private static final PersistentFileType FILE_TYPE = PersistentFileType.AI_DASHBOARD;

    /** 会话索引文件名前缀，用于与仪表板文件区分 */
    private static final String SESSION_INDEX_PREFIX = "sidx_";

    /**
     * queryList 条目中 {@code patchMode} 的取值。
     * <ul>
     *   <li>{@link #PATCH_MODE_REPLACE} 或未传：整段覆盖该 queryKey。</li>
     *   <li>{@link #PATCH_MODE_MERGE_FILTER_PARAMS}：仅按 paramName 合并 {@code filterParams}（及非空的 linkageDimensions）；
     *       若仪表板上已不存在 queryKey 则失败；其余字段沿用已保存的值。</li>
     * </ul>
     */
    public static final String PATCH_MODE_REPLACE = "replace";
    /**
     * Matching is exact and case-sensitive, so any other patchMode value, null included, falls
     * through to whole-entry replacement.
     */
    public static final String PATCH_MODE_MERGE_FILTER_PARAMS = "mergeFilterParams";

    /**
     * 创建仪表板记录，返回生成的仪表板 ID
     */
    public String createDashboard(String subjectId, String sessionId, String name) throws IOException {
        String dashboardId = UUID.randomUUID().toString();

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("dashboardId", dashboardId);
        data.put("subjectId", subjectId);
        data.put("sessionId", sessionId);
        data.put("name", name != null ? name : "");
        // createdAt is Date.toString() text in the default time zone, not an ISO timestamp.
        data.put("createdAt", new java.util.Date().toString());
        data.put("queries", new HashMap<String, Object>());

        // The dashboard is written before the index. An index failure is only logged, so the id is
        // still returned, but deleteBySessionId will not find that dashboard.
        writeFile(dashboardId, data);
        addToSessionIndex(sessionId, dashboardId);

        return dashboardId;
    }

    /**
     * 加载仪表板数据
     *
     * @return 仪表板数据 Map，不存在返回 null
     */
    public Map<String, Object> load(String dashboardId) throws IOException {
        // Returns null rather than throwing when no file exists, while read or decode failures
        // propagate.
        return readFile(dashboardId);
    }

    /**
     * 判断仪表板文件是否存在
     */
    public boolean exists(String dashboardId) {
        IFileVisitor visitor = FileFactory.newFileVisitor(FILE_TYPE, dashboardId);
        return visitor.exists();
    }

    /**
     * 按 queryKey 将查询写入仪表板（覆盖或按 patchMode 合并）并落盘
     */
    @SuppressWarnings("unchecked")
    public void saveQueries(String dashboardId, List<Map<String, Object>> queryList) throws IOException {
        Map<String, Object> data = readFile(dashboardId);
        if (data == null) {
            throw new IOException(String.format(Messages.getMLS("dashboardNotFound", "仪表板不存在: %s",Messages.ProjectName.MSERVICE_ABI), dashboardId));
        }

        Map<String, Object> queries = (Map<String, Object>) data.get("queries");
        if (queries == null) {
            queries = new HashMap<String, Object>();
            data.put("queries", queries);
        }

        // All merges finish before storage is touched, so an IOException from a mergeFilterParams
        // item leaves the stored file unchanged.
        applyQueryMerges(queries, queryList);

        // 写回文件（先删后写）
        deleteFileQuietly(dashboardId);
        // deleteFileQuietly swallows its own failures, so this write runs even when the delete did
        // not happen.
        writeFile(dashboardId, data);
    }

    /**
     * 对当前仪表板内全量 {@code queries} 应用 items 的覆盖/合并语义，不落盘。
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> previewMergedQueries(String dashboardId,
                                                   List<Map<String, Object>> queryList) throws IOException {
        Map<String, Object> data = readFile(dashboardId);
        if (data == null) {
            throw new IOException(String.format(Messages.getMLS("dashboardNotFound", "仪表板不存在: %s",Messages.ProjectName.MSERVICE_ABI), dashboardId));
        }
        Map<String, Object> queries = (Map<String, Object>) data.get("queries");
        if (queries == null) {
            queries = new HashMap<String, Object>();
        }
        applyQueryMerges(queries, queryList);
        return queries;
    }

    /**
     * Items are applied in list order, so a later item for the same queryKey sees earlier results.
     * A replace followed by a mergeFilterParams for one key works within a single call.
     */
    @SuppressWarnings("unchecked")
    private static void applyQueryMerges(Map<String, Object> queries,
                                          List<Map<String, Object>> queryList) throws IOException {
        for (Map<String, Object> queryData : queryList) {
            String queryKey = (String) queryData.get("queryKey");
            // Items with a missing or blank queryKey are skipped silently, and the key is used
            // untrimmed.
            if (queryKey == null || queryKey.trim().isEmpty()) {
                continue;
            }
            String patchMode = (String) queryData.get("patchMode");
            if (PATCH_MODE_MERGE_FILTER_PARAMS.equals(patchMode)) {
                Object existing = queries.get(queryKey);
                // A merge needs an existing map entry to patch; otherwise the whole batch aborts
                // with an IOException.
                if (!(existing instanceof Map)) {
                    throw new IOException(String.format(Messages.getMLS("dashboardMergeRequiresExistingQueryKey", "mergeFilterParams 要求 queryKey 已存在: %s",Messages.ProjectName.MSERVICE_ABI), queryKey));
                }
                Map<String, Object> existingEntry = (Map<String, Object>) existing;
                List<Map<String, Object>> incomingParams = (List<Map<String, Object>>) queryData.get("filterParams");
                Object oldParamsObj = existingEntry.get("filterParams");
                List<Map<String, Object>> oldParams = oldParamsObj instanceof List
                        ? (List<Map<String, Object>>) oldParamsObj : new ArrayList<Map<String, Object>>();
                existingEntry.put("filterParams", mergeFilterParamsByName(oldParams, incomingParams));
                // linkageDimensions changes only when supplied and non-null. Every other stored
                // field, queryType and queryParams included, stays as saved.
                if (queryData.containsKey("linkageDimensions")
                        && queryData.get("linkageDimensions") != null) {
                    existingEntry.put("linkageDimensions", queryData.get("linkageDimensions"));
                }
                queries.put(queryKey, existingEntry);
            } else {
                // Replace mode stores a shallow copy without patchMode, so the entry is not the
                // caller's map, though nested lists and maps are shared.
                Map<String, Object> clean = new HashMap<String, Object>(queryData);
                clean.remove("patchMode");
                queries.put(queryKey, clean);
            }
        }
    }

    /**
     * Combines parameter lists keyed by paramName as a string. Base order is kept, an incoming
     * entry replaces a same-named base entry in place, and new names are appended. For example,
     * base [a1, b] and incoming [a2, c] give [a2, b, c]. Entries without a paramName are dropped
     * from both lists.
     */
    private static List<Map<String, Object>> mergeFilterParamsByName(List<Map<String, Object>> base,
                                                                    List<Map<String, Object>> incoming) {
        if (incoming == null || incoming.isEmpty()) {
            // When nothing is incoming, the base list is returned as it is, unnamed entries
            // included, rather than rebuilt.
            return base == null ? new ArrayList<Map<String, Object>>() : base;
        }
        Map<String, Map<String, Object>> byName = new java.util.LinkedHashMap<String, Map<String, Object>>();
        if (base != null) {
            for (Map<String, Object> p : base) {
                if (p == null) continue;
                Object name = p.get("paramName");
                if (name != null) {
                    byName.put(String.valueOf(name), p);
                }
            }
        }
        for (Map<String, Object> p : incoming) {
            if (p == null) continue;
            Object name = p.get("paramName");
            if (name != null) {
                byName.put(String.valueOf(name), p);
            }
        }
        return new ArrayList<Map<String, Object>>(byName.values());
    }

    /**
     * 删除某个会话关联的所有仪表板文件及索引
     */
    public void deleteBySessionId(String sessionId) {
        // Never throws: a failure reading the index is logged, and then no files are deleted.
        try {
            String indexFileName = SESSION_INDEX_PREFIX + sessionId;
            Map<String, Object> indexData = readFile(indexFileName);
            if (indexData == null) {
                return;
            }

            @SuppressWarnings("unchecked")
            List<String> dashboardIds = (List<String>) indexData.get("dashboardIds");
            if (dashboardIds != null) {
                for (String dashboardId : dashboardIds) {
                    // Each deletion swallows its own errors, so one failed dashboard does not stop
                    // the rest or the removal of the index.
                    deleteFileQuietly(dashboardId);
                }
            }

            // 删除会话索引文件本身
            deleteFileQuietly(indexFileName);
        } catch (Exception e) {
            LogUtil.warn("Failed to delete dashboards by sessionId: " + sessionId + ", " + e.getMessage());
        }
    }

    // ==================== 文件操作 ====================

    /**
     * 将 dashboardId 追加到会话索引文件中
     */
    @SuppressWarnings("unchecked")
    private void addToSessionIndex(String sessionId, String dashboardId) {
        // The stored id list is copied into a new ArrayList, giving this method a list it can
        // append to whatever type the decoder returned; the old index is then deleted and
        // rewritten.
        try {
            String indexFileName = SESSION_INDEX_PREFIX + sessionId;
            Map<String, Object> indexData = readFile(indexFileName);

            List<String> ids;
            if (indexData != null) {
                ids = (List<String>) indexData.get("dashboardIds");
                ids = new ArrayList<String>(ids);
                deleteFileQuietly(indexFileName);
            } else {
                indexData = new HashMap<String, Object>();
                ids = new ArrayList<String>();
            }

            // An id that is already listed is not added again, so repeated calls keep the index
            // free of duplicates.
            if (!ids.contains(dashboardId)) {
                ids.add(dashboardId);
            }
            indexData.put("dashboardIds", ids);
            writeFile(indexFileName, indexData);
        } catch (Exception e) {
            LogUtil.warn("Failed to update session index: sessionId=" + sessionId + ", " + e.getMessage());
        }
    }

    /**
     * The name parameter takes any file name, whether a dashboard id or an index name. The JSON is
     * encoded to UTF-8 up front, so the callback only copies the bytes.
     */
    private void writeFile(String name, Object data) throws IOException {
        String json = JsonUtil.encodeToString(data);
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);

        IFile file = (IFile) FileFactory.newPersistentFile(FILE_TYPE).findFile(FILE_TYPE, name);
        file.write(new IWriteCall() {
            @Override
            public void call(OutputStream os) throws IOException {
                os.write(bytes);
                os.flush();
            }
        }, true);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readFile(String name) throws IOException {
        IFileVisitor visitor = FileFactory.newFileVisitor(FILE_TYPE, name);
        if (!visitor.exists()) {
            return null;
        }

        ABIInputStream is = null;
        try {
            is = visitor.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole stream is buffered in 4096-byte chunks before decoding, and it is decoded
            // as UTF-8 to match writeFile.
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            String json = new String(baos.toByteArray(), "UTF-8");
            return (Map<String, Object>) JsonUtil.decodeFromString(json, Map.class);
        } finally {
            CloseUtil.close(is);
        }
    }

    /**
     * Existence is checked first, so deleting an absent file does nothing; other failures are
     * logged, not thrown.
     */
    private void deleteFileQuietly(String name) {
        try {
            IFileUpdater updater = FileFactory.newPersistentFile(FILE_TYPE).findFile(FILE_TYPE, name);
            if (updater.exists()) {
                updater.delete();
            }
        } catch (Exception e) {
            LogUtil.warn("Failed to delete file: " + name + ", " + e.getMessage());
        }
    }
}
