package kd.bos.mservice.abi.ai.delegate;

import com.kingdee.abi.ai.recall.domain.support.DirectSqlDataTableEngineExecutor;
import com.kingdee.abi.api.openapi.ai.response.sql.DirectSqlQueryResult;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.exception.AbstractIntegratedException;
import com.kingdee.abi.datasource.exception.AbstractDataSourceException;
import com.kingdee.abi.util.SystemPropertyUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mservice.abi.ai.rest.dto.dashboard.DashboardFileStore;
import kd.bos.mservice.abi.ai.rest.util.RegisteredQueryExecutor;
import kd.bos.mservice.abishared.common.context.IntegratedUserContext;
import kd.bos.mservice.abishared.common.db.DBExecutorImpl;

/**
 * AI 服务委派层，以静态方法提供 SQL 执行与看板预注册查询等业务逻辑。
 * <p>
 * 参数与返回值仅使用常规 Java 集合与基本类型；异常通过方法签名声明向上传递。
 * </p>
 */
public class AiServiceDelegate {

    /**
     * {@link #executeRegisteredQuery} 返回数据行的上限。
     * <p>系统属性 {@code abi.ai.dashboard.executeRegisteredQuery.maxRows}，默认 500，下限 1。
     */
    public static final int EXECUTE_REGISTERED_QUERY_MAX_ROWS =
            Math.max(1, SystemPropertyUtil.getInt("abi.ai.dashboard.executeRegisteredQuery.maxRows", 500));

    private AiServiceDelegate() {
    }

    private static void initContext() {
        UserContext.setCurrent(new IntegratedUserContext());
    }

    private static IDBExecutor db() {
        return DBExecutorImpl.getInstance();
    }

    /**
     * 执行主题 SQL 并返回结果，结果中的时间类型值经 convertTemporalToDate 处理。
     *
     * @param subjectId 主题 ID
     * @param sql       SQL
     * @return 含 rowCount / data 两个键的 Map
     */
    public static Map<String, Object> sqlExecute(String subjectId, String sql)
            throws AbstractDataSourceException, SQLException, AbstractIntegratedException {
        initContext();
        DirectSqlQueryResult result = DirectSqlDataTableEngineExecutor.query(db(), subjectId, sql);
        DirectSqlDataTableEngineExecutor.convertTemporalToDate(result);
        Map<String, Object> response = new HashMap<>();
        response.put("rowCount", result.getRowCount());
        response.put("data", result.getRows());
        return response;
    }

    /**
     * 返回新的 {@link DashboardFileStore} 实例。
     */
    public static DashboardFileStore getFileStore() {
        return new DashboardFileStore();
    }

    /**
     * 执行看板预注册查询并返回数据，data 列表按 {@link #EXECUTE_REGISTERED_QUERY_MAX_ROWS} 封顶。
     *
     * @param dashboardId    看板 ID（用于从文件存储加载预注册查询）
     * @param queryKey       查询 key，对应 {@code queries} 映射中的目标条目
     * @param filtersJson    筛选条件 JSON
     * @param linkageJson    联动条件 JSON
     * @return {@link RegisteredQueryExecutor#execute} 返回的结果 Map
     */
    public static Map<String, Object> executeRegisteredQuery(String dashboardId,
                                                             String queryKey,
                                                             String filtersJson,
                                                             String linkageJson)
            throws AbstractDataSourceException, SQLException, AbstractIntegratedException, IOException {
        initContext();
        Map<String, Object> result = RegisteredQueryExecutor.execute(
                db(), getFileStore(), dashboardId, queryKey, filtersJson, linkageJson);
        applyExecuteRegisteredQueryRowLimit(result);
        return result;
    }

    /**
     * 对 data 列表做内存封顶。
     */
    @SuppressWarnings("unchecked")
    private static void applyExecuteRegisteredQueryRowLimit(Map<String, Object> result) {
        if (result == null) {
            return;
        }
        Object dataObj = result.get("data");
        if (!(dataObj instanceof List)) {
            return;
        }
        List<Object> list = (List<Object>) dataObj;
        if (list.size() <= EXECUTE_REGISTERED_QUERY_MAX_ROWS) {
            return;
        }
        result.put("data", new ArrayList<>(list.subList(0, EXECUTE_REGISTERED_QUERY_MAX_ROWS)));
    }

    /**
     * 预览看板预注册查询的 finalSql，不执行 SQL。
     * <p>返回的 finalSql 经 {@link #stripWhereOneEqOne} 清洗。</p>
     *
     * @return 含 subjectId / finalSql 的 Map（不含 data / rowCount）
     */
    public static Map<String, Object> previewRegisteredQuery(String dashboardId,
                                                             String queryKey,
                                                             String filtersJson,
                                                             String linkageJson)
            throws IOException {
        initContext();
        RegisteredQueryExecutor.PreparedQuery prepared = RegisteredQueryExecutor.prepare(
                getFileStore(), dashboardId, queryKey, filtersJson, linkageJson);
        Map<String, Object> response = new HashMap<>();
        response.put("subjectId", prepared.getSubjectId());
        response.put("finalSql", stripWhereOneEqOne(prepared.getFinalSql()));
        return response;
    }

    /**
     * 把 {@code WHERE 1=1 AND xxx} 改为 {@code WHERE xxx}；
     * 若 {@code WHERE 1=1} 后没有其它条件则将其删除。
     */
    static String stripWhereOneEqOne(String sql) {
        if (sql == null) {
            return null;
        }
        // WHERE 1=1 AND xxx → WHERE xxx  （case-insensitive；允许空白宽度）
        String cleaned = sql.replaceAll("(?i)\\bWHERE\\s+1\\s*=\\s*1\\s+AND\\s+", "WHERE ");
        // WHERE 1=1 后紧跟 GROUP / ORDER / HAVING / LIMIT / UNION / ) / ; 或结尾 → 删除（无其它条件）
        cleaned = cleaned.replaceAll("(?i)\\bWHERE\\s+1\\s*=\\s*1(?=\\s*(GROUP|ORDER|HAVING|LIMIT|UNION|\\)|;|$))", "");
        return cleaned;
    }

    /**
     * 按 session id 删除看板数据。
     *
     * @param sessionId session id
     */
    public static void deleteDashboardsBySessionId(String sessionId) {
        getFileStore().deleteBySessionId(sessionId);
    }

    /**
     * 按传入的 dashboardId 从 DashboardFileStore 中加载持久化数据，返回 queries 中存在的 key 集合
     * （{@code valid}）与缺失的 key 集合（{@code missing}）。文件不存在时所有 key 视为 missing。
     *
     * @return Map，键为 {@code valid} 和 {@code missing}，值为 {@code List<String>}
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> filterRegisteredQueryKeys(String dashboardId,
                                                                      Collection<String> requestedKeys)
            throws IOException {
        initContext();
        Map<String, Object> data = getFileStore().load(dashboardId);
        Map<String, List<String>> response = new HashMap<>();
        List<String> valid = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        if (data == null) {
            if (requestedKeys != null) {
                missing.addAll(requestedKeys);
            }
            response.put("valid", valid);
            response.put("missing", missing);
            return response;
        }
        Map<String, Object> queries = (Map<String, Object>) data.get("queries");
        if (requestedKeys == null) {
            response.put("valid", valid);
            response.put("missing", missing);
            return response;
        }
        for (String key : requestedKeys) {
            if (key != null && !key.trim().isEmpty()) {
                if (queries != null && queries.containsKey(key)) {
                    valid.add(key);
                } else {
                    missing.add(key);
                }
            }
        }
        response.put("valid", valid);
        response.put("missing", missing);
        return response;
    }

    public static void truncateDataRows(Map<String, Object> result) {
        applyExecuteRegisteredQueryRowLimit(result);
    }
}
