/*
 * Builds and parses the associate name of a business entity. A node path is split on a control
 * character, and the path and the entry entity name are carried as a two-key JSON object. The
 * static helpers work on a raw path, and the instance getters apply them to the held path.
 */
package kd.bos.mservice.abi.data.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.kingdee.abi.util.JsonUtil;

/**
 * 业务实体关联名：节点路径(云、应用、实体以0x01分隔)加分录实体标识，编码为JSON
 */
public class ERPCloudEntityAssociateName {

    private static final char SPLIT_CHAR = 0x001;

    private final String entityPath;
    private final String entryEntityName;

    public ERPCloudEntityAssociateName(String entityPath, String entryEntityName) {
        this.entityPath = entityPath;
        this.entryEntityName = entryEntityName;
    }

    /**
     * Joins the segments in order. For example, segments c, a, e give a path whose app is a and
     * whose entity number is e.
     */
    public static String createEntityPath(List<String> nodePaths) {
        return String.join(String.valueOf(SPLIT_CHAR), nodePaths);
    }

    /**
     * 应用标识：实体之前的一段
     */
    public static String getAppId(String nodePath) {
        // Needs at least two segments; a path of a single segment has no app and gives null.
        String[] parts = nodePath.split(String.valueOf(SPLIT_CHAR));
        return parts.length > 1 ? parts[parts.length - 2] : null;
    }

    public static String getEntityNumber(String nodePath) {
        String[] parts = nodePath.split(String.valueOf(SPLIT_CHAR));
        // The last segment is the entity number, so a single-segment path is its own entity
        // number.
        return parts[parts.length - 1];
    }

    /**
     * 非JSON内容(如无元数据实体的关联名)作为实体路径
     */
    public static ERPCloudEntityAssociateName decodeFormJson(String json) {
        // A null argument throws NullPointerException. Text not starting with "{" becomes the
        // path, and its last segment is used as the entry entity name.
        if (!json.startsWith("{")) {
            return new ERPCloudEntityAssociateName(json, getEntityNumber(json));
        }
        Map<?, ?> map = JsonUtil.decodeFromString(json, Map.class);
        // Missing keys decode as null fields.
        return new ERPCloudEntityAssociateName((String) map.get("entityPath"), (String) map.get("entryEntityName"));
    }

    public String encodeToJsonString() {
        // A linked map keeps entityPath before entryEntityName in the JSON.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("entityPath", entityPath);
        map.put("entryEntityName", entryEntityName);
        return JsonUtil.encodeToString(map);
    }

    public String getEntityPath() {
        return entityPath;
    }

    public String getEntryEntityName() {
        return entryEntityName;
    }

    public String getAppId() {
        return getAppId(entityPath);
    }

    public String getEntityNumber() {
        return getEntityNumber(entityPath);
    }
}
