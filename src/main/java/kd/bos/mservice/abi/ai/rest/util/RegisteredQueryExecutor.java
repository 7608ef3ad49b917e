/*
 * Assembles and runs a read-only SQL query that a dashboard has registered in a file store. The
 * dashboard's stored map supplies the query's template, subjectId and filter declarations. Request
 * filter values become conditions on the declared columns, and linkage pairs become equality
 * conditions. Both are substituted into the template before the text is validated and sent to the
 * engine executor. Every member is static and no state is kept between calls. prepare can be used
 * alone to obtain the checked SQL without running it. validateDashboardRegistration checks a whole
 * set of query registrations for consistency.
 */
package kd.bos.mservice.abi.ai.rest.util;

import com.kingdee.abi.ai.recall.domain.support.DirectSqlDataTableEngineExecutor;
import com.kingdee.abi.ai.recall.domain.support.DirectSqlValidationException;
import com.kingdee.abi.api.openapi.ai.response.sql.DirectSqlQueryResult;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.exception.AbstractIntegratedException;
import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.datasource.exception.AbstractDataSourceException;
import com.kingdee.abi.util.JsonUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.mservice.abi.ai.rest.dto.dashboard.DashboardFileStore;
import kd.bos.mservice.abi.ai.rest.dto.dashboard.ParamDataType;
import kd.bos.mservice.abi.ai.rest.dto.dashboard.ParamOperator;

/**
 * 注册式仪表板查询执行器
 *
 * <p>执行流程：
 * <ol>
 *   <li>所有参数走单串值入口（filtersJson: Map&lt;paramName, 字符串值&gt;）
 *       —— 单值、多值（逗号拼接）、IN/NOT_IN 同一招，由后端按声明的 dataType
 *       统一解析：NUMBER 不加引号，其他加引号转义；</li>
 *   <li>后端循环 filterParams，按 operator 选择 SQL 比较符拼接；</li>
 *   <li>冲突检测：linkageJson 中指定的维度字段，若与筛选参数的字段名相同，
 *       则从筛选 AND 中移除（同 key 只保留下钻值）；</li>
 *   <li>将 {{FILTERS}} 和 {{LINKAGE}} 替换到模板，最终只执行拼好后的完整 SQL 文本；</li>
 *   <li>SQL 校验：仅允许以 SELECT（可经 WITH）开头、禁止分号/多语句。</li>
 * </ol>
 */
public class RegisteredQueryExecutor {

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private RegisteredQueryExecutor() {
    }

    /**
     * 执行注册的查询（最终仅执行拼接好的完整 {@code finalSql} 文本）
     *
     * @param dbExecutor       数据库执行器
     * @param fileStore       文件存储
     * @param dashboardId     仪表板ID
     * @param queryKey        查询Key
     * @param filtersJson      筛选参数
     *                         （Map&lt;paramName, 字符串值&gt;：单值、多值逗号串、IN 串统一入口，
     *                         后端依声明的 dataType 拼接；paramName 须与注册时一致）
     * @param linkageJson      联动参数（对象或数组 {@code [{"dimension":"channelName","value":"上海"}, ...]}）；
     *                         与筛选参数字段名冲突时筛选被覆盖
     * @return 查询结果
     */
    public static Map<String, Object> execute(IDBExecutor dbExecutor, DashboardFileStore fileStore,
                                              String dashboardId, String queryKey,
                                              String filtersJson, String linkageJson)
            throws AbstractDataSourceException, SQLException, AbstractIntegratedException, IOException {

        // All assembly and validation happen in prepare, so the engine only ever receives text
        // that has passed validateSelectOnly; the subjectId stored with the dashboard selects the
        // data source.
        PreparedQuery prepared = prepare(fileStore, dashboardId, queryKey, filtersJson, linkageJson);
        DirectSqlQueryResult result = DirectSqlDataTableEngineExecutor.query(
                dbExecutor, prepared.getSubjectId(), prepared.getFinalSql());

        // Only two keys, rowCount and data, are exposed to the caller; any other fields of the
        // engine result are dropped here.
        Map<String, Object> response = new HashMap<>();
        response.put("rowCount", result.getRowCount());
        response.put("data", result.getRows());
        return response;
    }

    /**
     * 组装注册查询的完整 SQL 文本，并对其做只读校验。
     */
    public static PreparedQuery prepare(DashboardFileStore fileStore, String dashboardId,
                                        String queryKey, String filtersJson, String linkageJson)
            throws IOException {

        // A null load means the dashboard is unknown, and it is reported as a validation exception
        // rather than an empty result.
        Map<String, Object> data = fileStore.load(dashboardId);
        if (data == null) {
            throw new DirectSqlValidationException(
                String.format(Messages.getMLS("dashboardNotFound", "仪表板不存在: %s", Messages.ProjectName.MSERVICE_ABI), dashboardId));
        }

        // subjectId is read without a check, so a dashboard lacking it passes null on to the
        // engine call.
        String subjectId = (String) data.get("subjectId");
        @SuppressWarnings("unchecked")
        Map<String, Object> queries = (Map<String, Object>) data.get("queries");
        if (queries == null || !queries.containsKey(queryKey)) {
            throw new DirectSqlValidationException(
                String.format(Messages.getMLS("dashboardQueryNotFound", "查询不存在: dashboardId=%1$s, queryKey=%2$s", Messages.ProjectName.MSERVICE_ABI), dashboardId, queryKey));
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> queryData = (Map<String, Object>) queries.get(queryKey);
        // getListFromMap yields an empty list when filterParams is absent, so here declarations
        // are never null, and any non-blank filter value then fails as undeclared.
        String sqlTemplate = (String) queryData.get("sqlTemplate");
        List<Map<String, Object>> filterParams = getListFromMap(queryData, "filterParams");

        // parseJsonMap returns a fresh mutable map, which removeConflictingFilters needs;
        // malformed JSON becomes an empty map and so adds no filter conditions.
        Map<String, String> filters = parseJsonMap(filtersJson);
        List<LinkageParam> linkages = parseLinkageList(linkageJson);

        // 冲突消解：任一联动参数的维度字段与筛选参数字段名相同 → 从筛选中移除（联动优先）
        if (linkages != null) {
            // Conflicts must be removed before the filter clause is built, or the same column
            // would get both conditions. Example: filter region=北京 declared on dbField channelName
            // plus linkage channelName=上海 leaves only channelName = '上海'.
            for (LinkageParam lp : linkages) {
                removeConflictingFilters(filters, filterParams, lp.dimension);
            }
        }

        String filtersClause = buildFiltersClause(filters, filterParams);
        String linkageClause = buildLinkageClause(linkages);

        // Both clauses start with " AND ", so each placeholder must follow an existing condition
        // (for example WHERE 1=1 {{FILTERS}}); replace substitutes every occurrence, and a
        // template without a placeholder gets no such condition.
        String finalSql = sqlTemplate.replace("{{FILTERS}}", filtersClause)
                                     .replace("{{LINKAGE}}", linkageClause);

        // Validation runs on the final text, so the inserted values are checked too. Quoted values
        // are masked first, so a value such as 'drop' does not trip the keyword check.
        validateSelectOnly(finalSql);

        return new PreparedQuery(subjectId, finalSql);
    }

    /** prepare 结果：已拼接参数后的完整 SQL */
    public static final class PreparedQuery {
        private final String subjectId;
        private final String finalSql;

        /**
         * Immutable holder that pairs the data source id with the finished SQL text.
         */
        public PreparedQuery(String subjectId, String finalSql) {
            this.subjectId = subjectId;
            this.finalSql = finalSql;
        }

        public String getSubjectId() {
            return subjectId;
        }

        public String getFinalSql() {
            return finalSql;
        }
    }

    /**
     * 校验 SQL 模板（保证模板本身可通过安全校验）
     */
    public static void validateSqlTemplate(String sqlTemplate) {
        // Emptying both placeholders gives the same text as a request with no filters and no
        // linkage, so a template rejected here would be rejected on every call.
        String testSql = sqlTemplate.replace("{{FILTERS}}", "").replace("{{LINKAGE}}", "");
        validateSelectOnly(testSql);
    }

    /**
     * 校验一套看板注册内部的一致性，覆盖两类问题：
     * <ol>
     *   <li>筛选参数声明覆盖缺口：并集里有而自己未声明的参数（会在用户选中时报"未声明"）；</li>
     *   <li>联动维度必须是"裸物理列名"（不能带表别名/点号/嵌套引号）。</li>
     * </ol>
     * 全部合规返回；不合规抛 DirectSqlValidationException 带明确修正指引。
     */
    public static void validateDashboardRegistration(Map<String, Object> queries) {
        // Nothing to check, so it returns without error.
        if (queries == null || queries.isEmpty()) {
            return;
        }

        // 并集只由含 {{FILTERS}} 的 query 贡献——无 FILTERS 占位符的参数拼不进该 SQL，
        // 声明了也永远不生效，不算覆盖义务
        Map<String, Set<String>> declaredByFilterQuery = new LinkedHashMap<>();
        // Insertion order is kept so missing names are reported in first-declared order.
        Set<String> filterUnion = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : queries.entrySet()) {
            // Entries that are not maps are ignored in both passes.
            if (!(entry.getValue() instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> q = (Map<String, Object>) entry.getValue();
            String sqlTemplate = (String) q.get("sqlTemplate");
            if (sqlTemplate == null || !sqlTemplate.contains("{{FILTERS}}")) {
                continue;
            }
            Set<String> names = new LinkedHashSet<>();
            for (Map<String, Object> fp : getListFromMap(q, "filterParams")) {
                // Names are trimmed and blank or null names are skipped, so " region" and "region"
                // count as one parameter.
                Object pn = fp == null ? null : fp.get("paramName");
                if (pn != null && !String.valueOf(pn).trim().isEmpty()) {
                    names.add(String.valueOf(pn).trim());
                }
            }
            // An empty set is still recorded, so a query with {{FILTERS}} but no declarations is
            // reported as missing the whole union.
            declaredByFilterQuery.put(entry.getKey(), names);
            filterUnion.addAll(names);
        }

        List<String> problems = new ArrayList<>();
        // Example: A declares {region, year} and B declares {region}, so the union is {region,
        // year} and B is reported as missing year.
        if (!filterUnion.isEmpty()) {
            for (Map.Entry<String, Set<String>> e : declaredByFilterQuery.entrySet()) {
                Set<String> missing = new LinkedHashSet<>(filterUnion);
                missing.removeAll(e.getValue());
                if (!missing.isEmpty()) {
                    problems.add(String.format(Messages.getMLS("dashboardFilterCoverageGap",
                        "query [%1$s] 缺少筛选参数声明: %2$s（前端会把生效筛选发给每一条 query，缺声明会在用户选中时报“未声明的筛选参数”）",
                        Messages.ProjectName.MSERVICE_ABI), e.getKey(), String.join(", ", missing)));
                }
            }
        }
        // Linkage dimensions are checked on every map-valued query, including those without
        // {{FILTERS}}.
        for (Map.Entry<String, Object> entry : queries.entrySet()) {
            if (!(entry.getValue() instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> q = (Map<String, Object>) entry.getValue();
            // Blank or null dimensions are skipped rather than reported.
            for (String dim : getStringListFromMap(q, "linkageDimensions")) {
                if (dim == null || dim.trim().isEmpty()) {
                    continue;
                }
                // Example: fdate and "fdate" pass, while t.fdate and "t"."fdate" are rejected.
                if (!isBarePhysicalColumn(dim)) {
                    problems.add(String.format(Messages.getMLS("dashboardLinkageNotBareColumn",
                        "query [%1$s] 的联动维度 “%2$s” 不是裸物理列名（不能带表别名前缀/点号/嵌套引号；派生字段应改用真实裸列或不参与联动）",
                        Messages.ProjectName.MSERVICE_ABI), entry.getKey(), dim.trim()));
                }
            }
        }
        // Problems from both passes are collected first and thrown once, joined by "; ", so one
        // call reports every gap.
        if (!problems.isEmpty()) {
            throw new DirectSqlValidationException(String.join("; ", problems));
        }
    }

    /**
     * 裸物理列名：去引号后不含点号、不含引号——形如 "fdate" / fdate。
     */
    private static boolean isBarePhysicalColumn(String raw) {
        // Only one outer pair of quotes is removed, so any remaining dot or quote rejects the
        // name. Example: "a"."b" strips to a"."b, which still holds a quote. A bare pair "" strips
        // to empty and is rejected.
        String field = stripQuotes(raw.trim());
        if (field.isEmpty()) {
            return false;
        }
        return field.indexOf('.') < 0 && field.indexOf('"') < 0;
    }

    /**
     * 构建筛选参数子句
     */
    private static String buildFiltersClause(Map<String, String> filters,
                                             List<Map<String, Object>> declarations)
            throws DirectSqlValidationException {

        // With no filters, the placeholder is replaced by an empty string.
        if (filters.isEmpty() || declarations == null) {
            return "";
        }

        // Declarations are keyed by paramName; if two share a name, the later one wins.
        Map<String, Map<String, Object>> declMap = new HashMap<>();
        for (Map<String, Object> decl : declarations) {
            declMap.put((String) decl.get("paramName"), decl);
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : filters.entrySet()) {
            String paramName = entry.getKey();
            String value = entry.getValue();

            // A blank value adds no condition and is skipped before the declaration lookup, so
            // even an undeclared name with an empty value is accepted.
            if (value == null || value.trim().isEmpty()) {
                continue;
            }

            // A non-blank value for a name without a declaration rejects the whole request.
            Map<String, Object> decl = declMap.get(paramName);
            if (decl == null) {
                throw new DirectSqlValidationException(
                    String.format(Messages.getMLS("dashboardUndeclaredFilterParam", "未声明的筛选参数: %s", Messages.ProjectName.MSERVICE_ABI), paramName));
            }

            String dbField = (String) decl.get("dbField");
            String dataType = (String) decl.get("dataType");
            String operatorCode = (String) decl.get("operator");
            ParamOperator op = ParamOperator.fromCode(operatorCode);

            // Conditions follow the map's iteration order, which is unspecified; since all are
            // joined by AND, the order does not change the result.
            sb.append(buildSingleCondition(dbField, op, dataType, value));
        }
        return sb.toString();
    }

    /** 构建单个条件（按 operator 分派；IN/NOT_IN 走逗号拼成 (a,b,c) 分支） */
    private static String buildSingleCondition(String dbField, ParamOperator op,
                                               String dataType, String value)
            throws DirectSqlValidationException {

        // dbField 可能由注册方留带双引号的形态，先剥壳再套双引号拼 SQL。
        String field = stripQuotes(dbField);

        // IN and NOT_IN are handled before any dataType check because their value is a list.
        if (op == ParamOperator.IN || op == ParamOperator.NOT_IN) {
            return buildInCondition(field, dataType, value, op.getSqlOperator());
        }

        // 单值
        if (ParamDataType.NUMBER.getCode().equals(dataType)) {
            // parseDouble only checks the value; the original text is inserted unquoted. Example:
            // amount with value 12.5 and an operator whose SQL text is >= gives ' AND "amount" >=
            // 12.5'.
            try {
                Double.parseDouble(value);
            } catch (NumberFormatException e) {
                throw new DirectSqlValidationException(
                    String.format(Messages.getMLS("dashboardInvalidNumberValue", "参数值不是合法数字: field=%1$s, value=%2$s", Messages.ProjectName.MSERVICE_ABI), field, value));
            }
            return " AND \"" + field + "\" " + op.getSqlOperator() + " " + value;
        }

        // 字符串 / 日期（日期按字符串处理）
        if (op == ParamOperator.LIKE) {
            // LIKE wraps the value in % on both sides, so it matches the value anywhere in the
            // column.
            return " AND \"" + field + "\" LIKE '%" + escapeSqlString(value) + "%'";
        }
        // Text and dates are quoted with single quotes doubled. Example: O'Brien becomes
        // 'O''Brien'.
        return " AND \"" + field + "\" " + op.getSqlOperator() + " '" + escapeSqlString(value) + "'";
    }

    /** IN / NOT_IN 分支：value 为逗号拼接的值列表 */
    private static String buildInCondition(String field, String dataType,
                                           String value, String sqlOp)
            throws DirectSqlValidationException {

        // split drops trailing empty strings, so "a,b," yields two items and "," yields none; the
        // length-0 branch then adds no condition.
        String[] parts = value.split(",");
        if (parts.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" AND \"" + field + "\" " + sqlOp + " (");
        for (int i = 0; i < parts.length; i++) {
            // Each item is trimmed. Example: NUMBER "1, 2,3" gives ' AND "f" IN (1, 2, 3)'. For an
            // inner empty item as in "a,,b", text gets '' while NUMBER fails.
            String v = parts[i].trim();
            if (ParamDataType.NUMBER.getCode().equals(dataType)) {
                try {
                    Double.parseDouble(v);
                } catch (NumberFormatException e) {
                    throw new DirectSqlValidationException(
                        String.format(Messages.getMLS("dashboardInvalidNumberInList", "IN 列表中包含非法数字: field=%1$s, value=%2$s", Messages.ProjectName.MSERVICE_ABI), field, v));
                }
                sb.append(v);
            } else {
                sb.append("'").append(escapeSqlString(v)).append("'");
            }
            // A separator is written only between items, never after the last.
            if (i < parts.length - 1) {
                sb.append(", ");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /** 移除与联动维度冲突的筛选参数（联动优先） */
    private static void removeConflictingFilters(Map<String, String> filters,
                                                 List<Map<String, Object>> declarations,
                                                 String linkageDimension) {
        // The filter map is changed in place; without filters, declarations or a dimension there
        // is nothing to remove.
        if (filters.isEmpty() || declarations == null || linkageDimension == null) {
            return;
        }
        // dbField 与 dimension 都可能带双引号，比较前两边都剥壳归一化
        String normalizedLinkage = stripQuotes(linkageDimension);
        // Matching is by column, not by parameter name, and it is case-sensitive. Every
        // declaration on that column is removed, so several parameters bound to one column are all
        // dropped.
        for (Map<String, Object> decl : declarations) {
            String dbField = (String) decl.get("dbField");
            if (dbField == null || !stripQuotes(dbField).equals(normalizedLinkage)) {
                continue;
            }
            String paramName = (String) decl.get("paramName");
            if (paramName != null) {
                filters.remove(paramName);
            }
        }
    }

    /** 构建联动条件子句：每个联动参数一个 AND dimension = 'value' 条件 */
    private static String buildLinkageClause(List<LinkageParam> linkages) {
        if (linkages == null || linkages.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (LinkageParam lp : linkages) {
            // 拼 SQL 时补双引号；若已带引号则剥壳一次避免 ""biz_date""，内部双引号双写防止跳出标识符
            String normalizedDimension = stripQuotes(lp.dimension);
            // Each dimension is quoted as an identifier with inner double quotes doubled. A null
            // value becomes an empty string, giving = ''. Example: dimension "channelName" with
            // value 上海 gives ' AND "channelName" = '上海''.
            sb.append(" AND \"").append(escapeSqlString(normalizedDimension).replace("\"", "\"\""))
              .append("\" = '").append(escapeSqlString(lp.value)).append("'");
        }
        return sb.toString();
    }

    /** 去除双引号包裹（若首尾都是 " 才剥）。注册方写 dbField 时可能带引号 */
    private static String stripQuotes(String field) {
        // Null maps to an empty string so callers can compare and concatenate without null checks.
        if (field == null) {
            return "";
        }
        String trimmed = field.trim();
        // The length check keeps a lone quote intact, and only one layer is removed, so ""x""
        // becomes "x".
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * SQL 字符串值转义（单引号双写）
     */
    private static String escapeSqlString(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /** 联动参数 */
    private static class LinkageParam {
        /**
         * dimension is always non-blank once built by toLinkageParam; value may be null.
         */
        String dimension;
        String value;
    }

    /** 解析 filters：Map&lt;paramName, 字符串值&gt;；空串/null 返回空表 */
    private static Map<String, String> parseJsonMap(String json) {
        // An empty object is short-circuited; any parse failure is caught and treated as no
        // filters.
        if (json == null || json.trim().isEmpty() || "{}".equals(json.trim())) {
            return new HashMap<>();
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> raw = (Map<String, Object>) JsonUtil.decodeFromString(json, Map.class);
            Map<String, String> result = new HashMap<>();
            if (raw != null) {
                for (Map.Entry<String, Object> e : raw.entrySet()) {
                    if (e.getValue() != null) {
                        // Null values are dropped, and other values are stringified, so a JSON
                        // number 5 becomes "5".
                        result.put(e.getKey(), String.valueOf(e.getValue()));
                    }
                }
            }
            return result;
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /** 解析 linkage 为列表：对象/数组均适配；空串/null 返回 null */
    private static List<LinkageParam> parseLinkageList(String json) {
        // Null rather than an empty list signals "no linkage"; prepare and buildLinkageClause both
        // test for null.
        if (json == null || json.trim().isEmpty() || "{}".equals(json.trim())
                || "[]".equals(json.trim())) {
            return null;
        }
        try {
            String trimmed = json.trim();
            List<LinkageParam> result = new ArrayList<>();
            // A leading "[" selects the array form; anything else is decoded as a single object.
            if (trimmed.startsWith("[")) {
                // 数组形态
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> arr =
                        (List<Map<String, Object>>) JsonUtil.decodeFromString(json, List.class);
                if (arr == null) {
                    return null;
                }
                // Array entries without a dimension are dropped, and the rest are kept in order.
                for (Map<String, Object> raw : arr) {
                    LinkageParam lp = toLinkageParam(raw);
                    if (lp != null) {
                        result.add(lp);
                    }
                }
            } else {
                // 单 dimension 对象形态
                @SuppressWarnings("unchecked")
                Map<String, Object> raw = (Map<String, Object>) JsonUtil.decodeFromString(json, Map.class);
                LinkageParam lp = toLinkageParam(raw);
                if (lp != null) {
                    result.add(lp);
                }
            }
            // If every entry was dropped, null is returned, the same as for empty input.
            return result.isEmpty() ? null : result;
        } catch (Exception e) {
            // Malformed JSON means no linkage conditions are applied.
            return null;
        }
    }

    /**
     * Values are stringified with String.valueOf; a missing value stays null and is later written
     * as ''.
     */
    private static LinkageParam toLinkageParam(Map<String, Object> raw) {
        if (raw == null) {
            return null;
        }
        LinkageParam lp = new LinkageParam();
        lp.dimension = raw.get("dimension") != null ? String.valueOf(raw.get("dimension")) : null;
        lp.value = raw.get("value") != null ? String.valueOf(raw.get("value")) : null;
        // dimension 是 required 字段；为空时整条丢弃
        if (lp.dimension == null || lp.dimension.trim().isEmpty()) {
            return null;
        }
        return lp;
    }

    /**
     * A non-list value yields an empty list so callers can iterate without a null check; list
     * elements are cast without checking.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getListFromMap(Map<String, Object> map, String key) {
        Object val = map.get(key);
        if (val instanceof List) {
            return (List<Map<String, Object>>) val;
        }
        return new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static List<String> getStringListFromMap(Map<String, Object> map, String key) {
        Object val = map.get(key);
        if (val instanceof List) {
            return (List<String>) val;
        }
        return new ArrayList<>();
    }

    // ========== SQL 只读/安全校验 ==========

    private static final Pattern ALLOWED_LEADING =
            Pattern.compile("(?is)^\\s*(with|select)\\b");

    /**
     * Matching uses word boundaries on masked text, so quoted identifiers and literals never
     * match. An unquoted word such as show or comment anywhere in the query is rejected.
     */
    private static final Pattern FORBIDDEN_KEYWORDS = Pattern.compile(
            "\\b(delete|insert|update|create|drop|alter|truncate|merge|replace|grant|revoke|"
                    + "execute|call|attach|detach|vacuum|analyze|copy|pragma|rename|comment|"
                    + "commit|rollback|begin|savepoint|prepare|declare|use|show|describe|"
                    + "load|unload|import|export|upsert)\\b", Pattern.CASE_INSENSITIVE);

    /** 仅允许 SELECT（含 WITH ... AS），禁止分号与非查询关键字 */
    private static void validateSelectOnly(String sql) {
        // Null or blank SQL is rejected before any pattern is applied.
        if (sql == null || sql.trim().isEmpty()) {
            throw new DirectSqlValidationException(
                Messages.getMLS("abiSqlRequired", "sql不能为空", Messages.ProjectName.MSERVICE_ABI));
        }
        // Comments are removed first, so a leading comment cannot hide the first keyword and
        // comment text is not scanned for keywords.
        String cleaned = stripSqlComments(sql.trim());
        // The pattern is anchored at the start and needs a word boundary, so "selection" is not
        // accepted.
        if (!ALLOWED_LEADING.matcher(cleaned).find()) {
            throw new DirectSqlValidationException(Messages.getMLS("registeredOnlySelectWithCte", "仅允许 SELECT 查询（可使用 WITH ... AS (...)），不允许其他语句类型", Messages.ProjectName.MSERVICE_ABI));
        }
        String masked = maskQuotedStrings(cleaned);
        if (FORBIDDEN_KEYWORDS.matcher(masked).find()) {
            throw new DirectSqlValidationException(Messages.getMLS("registeredForbiddenKeyword", "SQL 中包含禁止的非 SELECT 类关键字", Messages.ProjectName.MSERVICE_ABI));
        }
        // A semicolon inside a quoted literal has already been masked, so only a bare one is
        // rejected.
        if (masked.contains(";")) {
            throw new DirectSqlValidationException(Messages.getMLS("registeredSingleStatementOnly", "仅允许执行单条 SQL，不允许多语句", Messages.ProjectName.MSERVICE_ABI));
        }
    }

    /** 把字符串字面量和标识符替换为占位符，避免引号内的值被误判为关键字 */
    private static String maskQuotedStrings(String sql) {
        // The output has the same length as the input; quote characters and their contents become
        // '_'. A doubled quote toggles the state twice, so 'O''Brien' is masked end to end.
        StringBuilder sb = new StringBuilder(sql.length());
        boolean inSingle = false;
        boolean inDouble = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
                sb.append('_');
            } else if (c == '"' && !inSingle) {
                inDouble = !inDouble;
                sb.append('_');
            } else if (inSingle || inDouble) {
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** 剥离 SQL 注释再校验，避免靠注释绕过首词检查 */
    private static String stripSqlComments(String sql) {
        String noBlock = sql.replaceAll("/\\*[^*]*\\*+(?:[^/*][^*]*\\*+)*/", " ");
        return noBlock.replaceAll("--[^\\n]*", " ");
    }
}
