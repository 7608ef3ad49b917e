/*
 * Drives AiServiceInvoker.invoke, which takes a method name plus positional arguments or one
 * request object and returns a CustomApiResult. The cases cover metadata, filter-value recall,
 * SQL, attribution, subject listing, permissions, dashboards and field AI configuration. A
 * @BeforeAll seeds a five-row ai_sales table behind two subjects, ai-s1 and ai-s2, and sessions
 * ai-sess1 (user 2001) and ai-sess2 (user 2002). A @BeforeEach resets the current user to 2001,
 * because some tests switch to 2002. ok and fails unwrap a result or assert its error code.
 */
package kd.bos.mservice.abi.ai.service.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.kingdee.abi.ai.attribution.model.ChartCacheEntry;
import com.kingdee.abi.api.openapi.ai.request.AttributionAnalysisRequest;
import com.kingdee.abi.api.openapi.ai.request.RetrieveFilterValuesRequest;
import com.kingdee.abi.api.openapi.ai.request.SaveCalcFieldRequest;
import com.kingdee.abi.api.openapi.ai.request.SaveFieldAiConfigRequest;
import com.kingdee.abi.api.openapi.ai.request.ShowAttributionChartRequest;
import com.kingdee.abi.api.openapi.ai.request.TableSchemaDetailsRequest;
import com.kingdee.abi.api.openapi.ai.request.dashboard.ExecuteAllDashboardQueriesRequest;
import com.kingdee.abi.api.openapi.ai.request.dashboard.ExecuteRegisteredQueryRequest;
import com.kingdee.abi.api.openapi.ai.request.dashboard.RegisterDashboardRequest;
import com.kingdee.abi.api.openapi.ai.response.attribution.AttributionAnalysisResponse;
import com.kingdee.abi.api.openapi.ai.response.metadata.SubjectSchemaOverviewResponse;
import com.kingdee.abi.api.openapi.ai.response.metadata.TableSchemaDetailsResponse;
import com.kingdee.abi.api.openapi.ai.response.recall.DatasetInfoResponse;
import com.kingdee.abi.api.openapi.ai.response.recall.FilterValuesResponses;
import com.kingdee.abi.api.openapi.ai.response.recall.SqlExecuteResponse;
import com.kingdee.abi.util.JsonUtil;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.openapi.common.result.CustomApiResult;

class AiServiceInvokerTest {

    private static final String S = "ai-s1";

    @BeforeAll
    static void data() {
        // January rows sum to 150 (East 100, West 50) and February rows to 210 (East 160, West 30,
        // North 20); the attribution test relies on these totals. Only user 2001 holds the
        // workbench permission. The tbl1 config gives region the standard word 区域 with synonym 地区,
        // and gives amount a bizSemantic, which the field-config test merges against.
        String[] sql = {
            "CREATE TABLE ai_sales (id INT, region VARCHAR(20), amount INT, sale_date DATE)",
            "INSERT INTO ai_sales VALUES (1, 'East', 100, DATE '2024-01-10'), (2, 'West', 50, DATE '2024-01-12'),"
                    + " (3, 'East', 160, DATE '2024-02-10'), (4, 'West', 30, DATE '2024-02-11'), (5, 'North', 20, DATE '2024-02-15')",
            "INSERT INTO t_abi_subject (fid, fname, fdescription) VALUES ('ai-s1', 'Sales', 'Sales by region'), ('ai-s2', 'Other', '')",
            "INSERT INTO t_abi_subject_table VALUES ('ai-s1', 'tbl1', 'ai_sales'), ('ai-s2', 'tbl2', 'ai_sales')",
            "INSERT INTO t_abi_subject_user VALUES ('ai-s1', '2001')",
            "INSERT INTO t_abi_harness_session VALUES ('ai-sess1', '2001', 'ai-s1'), ('ai-sess2', '2002', 'ai-s1')",
            "INSERT INTO t_abi_user_perm VALUES ('2001', 'workbench')",
            "INSERT INTO t_abi_ai_subject_auth (fsubjectid, ftype, fauthid) VALUES ('ai-s1', 'user', '2001'), ('ai-s2', 'user', '2001')",
            "INSERT INTO t_abi_ai_subject_config (fsubjectid, fenabled) VALUES ('ai-s1', TRUE), ('ai-s2', TRUE)",
            "INSERT INTO t_abi_ai_table_config VALUES ('ai-s1', 'tbl1', '{\"fields\":[{\"fieldId\":\"region\",\"fieldType\":\"TEXT\","
                    + "\"synonyms\":[{\"standardWord\":\"区域\",\"synonymItems\":[{\"synonymWord\":\"地区\"}]}]},"
                    + "{\"fieldId\":\"amount\",\"fieldType\":\"NUMERIC\",\"bizSemantic\":\"销售额\"}]}')"};
        // The CREATE TABLE has no IF NOT EXISTS, so these inserts succeed only against a database
        // that has no ai_sales table yet.
        for (String s : sql) {
            DB.execute(null, s, null);
        }
    }

    @BeforeEach
    void user() {
        // Tests that switch to user 2002 would otherwise leave that user set for whichever test
        // runs next.
        RequestContext.get().setCurrUserId(2001);
    }

    /**
     * The cast to T is unchecked, so a wrong expected type surfaces as a ClassCastException where
     * the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    static <T> T ok(CustomApiResult<?> result) {
        // The failure message carries the error code and message, which explains why an expected
        // success failed.
        assertTrue(result.isStatus(), result.getErrorCode() + " " + result.getMessage());
        return (T) result.getData();
    }

    static void fails(String code, CustomApiResult<?> result) {
        assertFalse(result.isStatus());
        assertEquals(code, result.getErrorCode(), result.getMessage());
    }

    @Test
    void readsTheDatasetInfoAndSchemaOverview() {
        // Positional arguments are session, channel, data source type, subject, table names and
        // field names; the lower-case channel "abi" is accepted here. Only two columns are named,
        // so the table lists two fields.
        DatasetInfoResponse info = ok(AiServiceInvoker.invoke("getDatasetInfo", "ai-sess1", "abi", "ABI", S,
                Collections.singletonList("ai_sales"), Arrays.asList("ai_sales.region", "ai_sales.amount")));
        assertEquals(2, ((List<?>) info.tables.get(0).get("fields")).size());

        SubjectSchemaOverviewResponse overview = ok(AiServiceInvoker.invoke("getSubjectSchemaOverview", "ai-sess1", "ABI", "ABI", S));
        assertEquals("Sales by region", overview.getSubjectDescription());
        // With no field list, the overview gives every column name in table order.
        assertEquals(Arrays.asList("id", "region", "amount", "sale_date"), overview.tables.get(0).get("fields"));
    }

    @Test
    void readsTableSchemaDetailsWithSampleRows() {
        TableSchemaDetailsRequest details = new TableSchemaDetailsRequest();
        details.sessionId = "ai-sess1";
        details.channel = "ABI";
        details.dataSourceType = "ABI";
        details.subjectId = S;
        // The padded and the plain name resolve to one table, so the response is expected to hold
        // one entry, not two.
        details.tableNames = Arrays.asList(" ai_sales ", "ai_sales");
        details.options = Collections.singletonMap("sampleRows", 2);
        TableSchemaDetailsResponse detail = ok(AiServiceInvoker.invoke("getTableSchemaDetails", details));
        assertEquals(1, detail.tables.size());
        // Field index 2 is amount in column order (id, region, amount, sale_date), and its
        // bizSemantic comes from the seeded tbl1 config.
        assertEquals("销售额", ((List<Map<String, Object>>) detail.tables.get(0).get("fields")).get(2).get("bizSemantic"));
        // The sampleRows option of 2 limits the samples to two of the five rows.
        assertEquals(2, ((List<?>) detail.tables.get(0).get("sampleRows")).size());
        details.tableNames = Collections.singletonList("nope");
        fails("ABI_AI_METADATA_TABLE_NOT_FOUND", AiServiceInvoker.invoke("getTableSchemaDetails", details));
    }

    @Test
    void retrievesMatchingFilterValues() {
        RetrieveFilterValuesRequest recall = new RetrieveFilterValuesRequest();
        // "ST" is expected to match East and West but not North, which only happens if matching
        // ignores case and looks for a substring.
        recall.query = "ST";
        recall.tableName = "ai_sales";
        recall.field = "region";
        FilterValuesResponses values = ok(AiServiceInvoker.invoke("retrieveFilterValues", "ai-sess1", "ABI", "ABI", S,
                Collections.singletonList(recall)));
        assertEquals(Arrays.asList("East", "West"), values.results.get(0).values);
        // A blank subject id with an empty recall request is refused as a parameter error.
        fails("ABI_AI_RECALL_PARAM_ERROR", AiServiceInvoker.invoke("retrieveFilterValues", "ai-sess1", "ABI", "ABI", " ",
                Collections.singletonList(new RetrieveFilterValuesRequest())));
    }

    @Test
    void executesOnlyValidSelects() {
        // The extra null sits before the subject id in this method's argument list. Amounts above
        // 90 are 100 (id 1) and 160 (id 3), giving 2 rows.
        SqlExecuteResponse rows = ok(AiServiceInvoker.invoke("sqlExecute", "ai-sess1", "ABI", "ABI", null, S,
                "select region, sale_date from ai_sales where amount > 90"));
        assertEquals(2, rows.getRowCount());
        // A DELETE is stopped by validation, while a SELECT of an unknown column passes validation
        // and fails when executed, so the two cases carry different codes.
        fails("ABI_AI_SQL_EXECUTE_VALIDATE_ERROR", AiServiceInvoker.invoke("sqlExecute", "ai-sess1", "ABI", "ABI", null, S,
                "delete from ai_sales"));
        fails("ABI_AI_SQL_EXECUTE_ERROR", AiServiceInvoker.invoke("sqlExecute", "ai-sess1", "ABI", "ABI", null, S,
                "select nothing from ai_sales"));
    }

    @Test
    void refusesOtherSessionsSubjectsAndBadInput() {
        // User 2001 has an auth row for ai-s2, yet the call fails, because session ai-sess1 is
        // bound to subject ai-s1.
        fails("ABI_AI_SUBJECT_PERMISSION_ERROR", AiServiceInvoker.invoke("sqlExecute", "ai-sess1", "ABI", "ABI", null, "ai-s2", "select 1"));
        // ai-sess2 belongs to user 2002, not to the current user 2001.
        fails("ABI_AI_SESSION_PERMISSION_ERROR", AiServiceInvoker.invoke("getDatasetInfo", "ai-sess2", "ABI", "ABI", S, null, null));
        // an open-API caller has no harness session to check
        ok(AiServiceInvoker.invoke("getDatasetInfo", "ai-sess2", "OPEN_API", "ABI", S, null, null));
        // Channel "web" is refused as an invalid parameter, while an unknown data source type
        // "xyz" gives the general metadata error.
        fails("ABI_AI_METADATA_INVALID_PARAMETER", AiServiceInvoker.invoke("getSubjectSchemaOverview", "ai-sess1", "web", "ABI", S));
        fails("ABI_AI_METADATA_ERROR", AiServiceInvoker.invoke("getDatasetInfo", "ai-sess1", "ABI", "xyz", S, null, null));

        // An unknown name, a blank name, a wrong argument type (7 where the subject string goes)
        // and too few arguments all come back as the invoke error code rather than an exception.
        fails("ABI_AI_OPENAPI_INVOKE_ERROR", AiServiceInvoker.invoke("noSuchMethod"));
        fails("ABI_AI_OPENAPI_INVOKE_ERROR", AiServiceInvoker.invoke(" "));
        fails("ABI_AI_OPENAPI_INVOKE_ERROR", AiServiceInvoker.invoke("getSubjectSchemaOverview", "ai-sess1", "ABI", "ABI", 7));
        fails("ABI_AI_OPENAPI_INVOKE_ERROR", AiServiceInvoker.invoke("getSubjectSchemaOverview", "ai-sess1", "ABI", "ABI"));
        // a failure thrown inside the method (a bad channel outside its try) becomes the invoke error
        fails("ABI_AI_OPENAPI_INVOKE_ERROR", AiServiceInvoker.invoke("retrieveFilterValues", "ai-sess1", "web", "ABI", S,
                Collections.singletonList(new RetrieveFilterValuesRequest())));
    }

    @Test
    void analysesAttributionAndShowsItsChart() {
        AttributionAnalysisRequest request = new AttributionAnalysisRequest();
        request.sessionId = "ai-sess1";
        request.channel = "ABI";
        request.dataSourceType = "ABI";
        request.subjectId = S;
        request.tableName = "ai_sales";
        request.measure = "amount";
        request.dimension = "region";
        request.dateField = "sale_date";
        request.baseStart = "2024-01-01";
        request.baseEnd = "2024-01-31";
        request.compareStart = "2024-02-01";
        request.compareEnd = "2024-02-29";
        AttributionAnalysisResponse result = ok(AiServiceInvoker.invoke("analyzeAttribution", request));
        // Base is January, 100 + 50 = 150, and compare is February, 160 + 30 + 20 = 210, so the
        // change rate is (210 - 150) / 150 = 0.4.
        assertEquals(150, result.baseValue);
        assertEquals(210, result.compareValue);
        assertEquals(0.4, result.changeRate, 1e-9);
        // Per region the change is East +60, West -20 and North +20 (from nothing); the net change
        // is 60, so East's contribution is 60 / 60 = 1.0, and East is expected first.
        assertEquals("East", result.items.get(0).get("dimensionValue"));
        assertEquals(1.0, (Double) result.items.get(0).get("contribution"), 1e-9);
        for (Map<String, Object> item : result.items) {
            assertEquals("West".equals(item.get("dimensionValue")) ? -20.0 : "North".equals(item.get("dimensionValue")) ? 20.0 : 60.0,
                    (Double) item.get("change"), 1e-9);
        }

        ShowAttributionChartRequest show = new ShowAttributionChartRequest();
        show.channel = "ABI";
        show.sessionId = "ai-sess1";
        show.chartId = result.chartId;
        // The chartId from the analysis retrieves a cached entry that keeps its subject; asking
        // with a different subjectId gives not found, and a null chartId gives a parameter error.
        assertEquals(S, ((ChartCacheEntry) ok(AiServiceInvoker.invoke("showAttributionChart", show))).getSubjectId());
        show.subjectId = "ai-s2";
        fails("ABI_AI_ATTRIBUTION_CHART_NOT_FOUND", AiServiceInvoker.invoke("showAttributionChart", show));
        show.chartId = null;
        fails("ABI_AI_ATTRIBUTION_CHART_PARAM_ERROR", AiServiceInvoker.invoke("showAttributionChart", show));

        // February 30 is not a valid date, and price is not a column, so both requests fail
        // parameter checks.
        request.compareEnd = "2024-02-30";
        fails("ABI_AI_ATTRIBUTION_PARAM_ERROR", AiServiceInvoker.invoke("analyzeAttribution", request));
        request.compareEnd = "2024-02-29";
        request.measure = "price";
        fails("ABI_AI_ATTRIBUTION_PARAM_ERROR", AiServiceInvoker.invoke("analyzeAttribution", request));
    }

    @Test
    void listsTheUsersSubjectsByPage() {
        // Arguments are page, page size and keyword. A null page answers page 1, and "Sal" matches
        // only the subject named Sales.
        Map<String, Object> page = ok(AiServiceInvoker.invoke("getSubjectList", null, null, "Sal"));
        assertEquals(1, page.get("page"));
        assertEquals(1, page.get("totalRow"));
        assertEquals(S, ((Map<?, ?>) ((List<?>) page.get("rows")).get(0)).get("subjectId"));
        // With page 2 and size 1, the second of the two subjects visible to user 2001 is ai-s2;
        // totalRow still counts both.
        page = ok(AiServiceInvoker.invoke("getSubjectList", 2, 1, null));
        assertEquals(2, page.get("totalRow"));
        assertEquals("ai-s2", ((Map<?, ?>) ((List<?>) page.get("rows")).get(0)).get("subjectId"));
        // DataCloud catalogs come after the subjects; the root catalog has no id
        kd.bos.service.ServiceFactory.putService("QingDwExternalService", DataCloudCatalogs.class.getName());
        page = ok(AiServiceInvoker.invoke("getSubjectList", null, null, "DC"));
        assertEquals(2, page.get("totalRow"));
        assertEquals("dc_root_catalog", ((Map<?, ?>) ((List<?>) page.get("rows")).get(0)).get("subjectId"));
    }

    /**
     * Stands in for the catalog tree returned under the QingDwExternalService name: code 200 and a
     * data list with one root that has no id and one child "dc1". Both node maps are mutable
     * HashMap copies, while the outer map and the lists from Map.of and List.of are immutable.
     */
    public static class DataCloudCatalogs {
        public Map<String, Object> loadCatalogTree() {
            Map<String, Object> child = new HashMap<>(Map.of("id", "dc1", "name", "DC sales"));
            Map<String, Object> root = new HashMap<>(Map.of("name", "DC root", "children", List.of(child)));
            return Map.of("code", 200, "data", List.of(root));
        }
    }

    @Test
    void answersTheUsersAbiPermissions() {
        // User 2001, seeded with the workbench permission, gets manage and theme as true; user
        // 2002 has no permission row and gets manage false.
        Map<String, Boolean> perms = ok(AiServiceInvoker.invoke("checkAbiPermission"));
        assertEquals(Boolean.TRUE, perms.get("manage"));
        assertEquals(Boolean.TRUE, perms.get("theme"));
        RequestContext.get().setCurrUserId(2002);
        perms = ok(AiServiceInvoker.invoke("checkAbiPermission"));
        assertEquals(Boolean.FALSE, perms.get("manage"));
    }

    /**
     * Builds a region filter with operator "3", which the preview at the end of the dashboard test
     * renders as IN (...). A comma-separated value such as "East,North" therefore matches ids 1, 3
     * and 5, giving 3 rows.
     */
    static RegisterDashboardRequest.QueryEntry query(String key, String sql, String patchMode) {
        RegisterDashboardRequest.QueryEntry q = new RegisterDashboardRequest.QueryEntry();
        q.queryKey = key;
        q.queryType = "1";
        q.sqlTemplate = sql;
        q.patchMode = patchMode;
        RegisterDashboardRequest.ParamEntry p = new RegisterDashboardRequest.ParamEntry();
        p.paramName = "region";
        p.dbField = "region";
        p.dataType = "0";
        p.operator = "3";
        q.filterParams = Collections.singletonList(p);
        return q;
    }

    @Test
    void registersRunsAndPreviewsDashboards() {
        RegisterDashboardRequest register = new RegisterDashboardRequest();
        register.subjectId = S;
        register.sessionId = "ai-sess1";
        register.queries = Arrays.asList(query("k1", "select region, amount from ai_sales WHERE 1=1 {{FILTERS}} order by id", null),
                query("k2", "select count(*) n from ai_sales where 1=1 {{FILTERS}}", "replace"));
        String id = (String) ((Map<?, ?>) ok(AiServiceInvoker.invoke("registerDashboard", register))).get("dashboardId");
        register.dashboardId = id;
        // A template holding a second statement after a semicolon fails validation; the later
        // unknown dashboardId fails as a parameter error.
        register.queries = Collections.singletonList(query("k3", "select 1 from ai_sales; delete from ai_sales", null));
        fails("ABI_AI_DASHBOARD_VALIDATE_ERROR", AiServiceInvoker.invoke("registerDashboard", register));
        register.dashboardId = "no-such";
        fails("ABI_AI_DASHBOARD_PARAM_ERROR", AiServiceInvoker.invoke("registerDashboard", register));

        assertTrue(((String) ((Map<?, ?>) ok(AiServiceInvoker.invoke("getDashboardIconSprite"))).get("svg")).contains("<symbol"));

        ExecuteRegisteredQueryRequest run = new ExecuteRegisteredQueryRequest();
        run.dashboardId = id;
        run.queryKey = "k1";
        run.channel = "ABI";
        run.dataSourceType = "ABI";
        run.filters = "{\"region\":\"East,North\"}";
        Map<String, Object> rows = ok(AiServiceInvoker.invoke("executeRegisteredQuery", run));
        assertEquals(3, rows.get("rowCount"));
        // month is not among k1's declared parameters, so the filter is refused by validation.
        run.filters = "{\"month\":\"1\"}";
        fails("ABI_AI_DASHBOARD_VALIDATE_ERROR", AiServiceInvoker.invoke("executeRegisteredQuery", run));

        ExecuteAllDashboardQueriesRequest all = new ExecuteAllDashboardQueriesRequest();
        all.channel = "ABI";
        all.dataSourceType = "ABI";
        Map<String, Object> chart = new HashMap<>();
        chart.put("queryKey", "k2");
        Map<String, Object> missing = new HashMap<>();
        missing.put("queryKey", "k9");
        // The kpis entry is a single map and charts is a list, and both carry a queryKey. k1 runs
        // unfiltered over all 5 rows, and k2's count comes back as a Long 5. The unregistered k9
        // is reported under errors by its key, while the call as a whole still succeeds.
        all.dashboardConfig = new LinkedHashMap<>();
        all.dashboardConfig.put("dashboardId", id);
        all.dashboardConfig.put("kpis", Collections.singletonMap("queryKey", "k1"));
        all.dashboardConfig.put("charts", Arrays.asList(chart, missing));
        Map<String, Map<String, Map<String, Object>>> done = ok(AiServiceInvoker.invoke("executeAllDashboardQueries", all));
        assertEquals(5, done.get("results").get("k1").get("rowCount"));
        assertEquals(5L, ((Map<?, ?>) ((List<?>) done.get("results").get("k2").get("data")).get(0)).get("n"));
        assertEquals("ABI_AI_DASHBOARD_VALIDATE_ERROR", done.get("errors").get("k9").get("code"));

        // Arguments are dashboard id, query key, filters JSON and a trailing null; an empty query
        // key fails as a parameter error.
        Map<String, Object> preview = ok(AiServiceInvoker.invoke("previewRegisteredQuery", id, "k1", "{\"region\":\"East\"}", null));
        assertEquals("select region, amount from ai_sales WHERE \"region\" IN ('East') order by id", preview.get("finalSql"));
        fails("ABI_AI_DASHBOARD_PARAM_ERROR", AiServiceInvoker.invoke("previewRegisteredQuery", id, "", null, null));

        // another user may neither run the dashboard's queries nor register in its session or into it
        RequestContext.get().setCurrUserId(2002);
        run.filters = null;
        // User 2002 is not tied to subject ai-s1, so running the dashboard's queries singly or all
        // together is refused.
        fails("ABI_AI_SUBJECT_PERMISSION_ERROR", AiServiceInvoker.invoke("executeRegisteredQuery", run));
        fails("ABI_AI_SUBJECT_PERMISSION_ERROR", AiServiceInvoker.invoke("executeAllDashboardQueries", all));
        register.queries = null;
        // The dashboardId is still "no-such" here, yet the session error comes first. After that,
        // registering into the real dashboard from 2002's own session ai-sess2 is refused as well.
        fails("ABI_AI_SESSION_PERMISSION_ERROR", AiServiceInvoker.invoke("registerDashboard", register));
        register.dashboardId = id;
        register.sessionId = "ai-sess2";
        fails("ABI_AI_SESSION_PERMISSION_ERROR", AiServiceInvoker.invoke("registerDashboard", register));
    }

    /**
     * Varargs items may include null, which the dimension-member case uses to build an invalid
     * entry.
     */
    static SaveFieldAiConfigRequest.SynonymEntry synonym(String word, String... items) {
        SaveFieldAiConfigRequest.SynonymEntry e = new SaveFieldAiConfigRequest.SynonymEntry();
        e.standardWord = word;
        e.synonymItems = Arrays.asList(items);
        return e;
    }

    @Test
    void savesFieldConfigsAndCalcFields() {
        SaveFieldAiConfigRequest save = new SaveFieldAiConfigRequest();
        save.dataSourceType = "ABI";
        save.subjectId = S;
        save.tableName = "ai_sales";
        save.fieldName = "region";
        save.businessSemantic = "销售区域";
        // The seeded region config already holds 区域 with 地区. The merge therefore adds 片区 and skips
        // 地区 as a duplicate, and the new word 大区 counts as one added standard word. The
        // dimension-member entry with a null item is expected to count as one ignored invalid
        // entry.
        save.synonyms = Arrays.asList(synonym("区域", "地区", "片区"), synonym("大区", "战区"));
        save.dimMemberSynonyms = Collections.singletonList(synonym("East", "华东", null));
        Map<String, Map<String, Map<String, Object>>> saved = ok(AiServiceInvoker.invoke("saveFieldAiConfig", save));
        Map<String, Object> summary = saved.get("synonymMerge").get("summary");
        assertEquals(1, summary.get("addedStandardWordCount"));
        assertEquals(1, summary.get("appendedSynonymItemCount"));
        assertEquals(1, summary.get("skippedDuplicateSynonymItemCount"));
        assertEquals(1, saved.get("dimMemberSynonymMerge").get("summary").get("ignoredInvalidEntryCount"));
        Map<String, Object> semantic = ok(AiServiceInvoker.invoke("getFieldBizSemantic", S, "ai_sales", "region"));
        assertEquals("销售区域", semantic.get("bizSemantic"));
        // The id column has no AI config, so exists is false instead of the call failing.
        assertEquals(false, ((Map<?, ?>) ok(AiServiceInvoker.invoke("getFieldBizSemantic", S, "ai_sales", "id"))).get("exists"));

        save.fieldName = "amount";
        // The same request on amount fails as a parameter error, an unknown field gives not found,
        // and a set spaceId is refused as unsupported.
        fails("ABI_AI_FIELD_CONFIG_PARAM_ERROR", AiServiceInvoker.invoke("saveFieldAiConfig", save));
        save.fieldName = "nope";
        fails("ABI_AI_FIELD_CONFIG_NOT_FOUND", AiServiceInvoker.invoke("saveFieldAiConfig", save));
        save.spaceId = "dc-space";
        fails("ABI_AI_FIELD_CONFIG_DC_NOT_SUPPORTED", AiServiceInvoker.invoke("saveFieldAiConfig", save));

        SaveCalcFieldRequest calc = new SaveCalcFieldRequest();
        calc.dataSourceType = "ABI";
        calc.subjectId = S;
        calc.tableName = "ai_sales";
        calc.calcFieldName = "margin";
        calc.bizDesc = "amount minus cost";
        calc.synonyms = Collections.singletonList(synonym("毛利", "利润"));
        assertEquals("margin", ((Map<?, ?>) ok(AiServiceInvoker.invoke("saveCalcField", calc))).get("calcFieldName"));
        // Saving the same calc field name a second time yields margin_1, and the stored tbl1
        // config then holds that id and its synonym.
        assertEquals("margin_1", ((Map<?, ?>) ok(AiServiceInvoker.invoke("saveCalcField", calc))).get("calcFieldName"));
        String config = DB.query(null, "SELECT fconfig FROM t_abi_ai_table_config WHERE ftableid = 'tbl1'", rs -> rs.next() ? rs.getString(1) : null);
        assertTrue(config.contains("\"fieldId\":\"margin_1\"") && config.contains("利润"), config);
        calc.subjectId = "ai-s2";
        // Saving into ai-s2 is refused for user 2001.
        fails("ABI_AI_SUBJECT_PERMISSION_ERROR", AiServiceInvoker.invoke("saveCalcField", calc));
    }
}
