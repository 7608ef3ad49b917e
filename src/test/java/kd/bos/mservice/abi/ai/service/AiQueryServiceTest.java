/*
 * Exercises AiQueryService endpoints that answer JSON as UTF-8 bytes: ad-hoc SQL, registered
 * dashboard queries run or previewed with filters, and the icon sprite. A @BeforeAll fills a
 * 600-row qt_sales table and registers a dashboard with one query "k". That query's template holds
 * a {{FILTERS}} placeholder bound to a single region parameter. The static helpers call, params
 * and data decode and unwrap responses, and AiConfigMigrationServiceTest uses them too.
 */
package kd.bos.mservice.abi.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.kingdee.abi.util.JsonUtil;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mservice.abi.ai.rest.dto.dashboard.DashboardFileStore;

class AiQueryServiceTest {

    private final AiQueryService service = new AiQueryService();
    private static String dashboardId;

    @BeforeAll
    static void data() throws Exception {
        DB.execute(null, "CREATE TABLE IF NOT EXISTS qt_sales (id INT, region VARCHAR(20), amount INT)", null);
        DB.execute(null, "DELETE FROM qt_sales", null);
        // SYSTEM_RANGE yields ids 1 to 600; ids 1-3 get East and the other 597 get West, with
        // amount = id * 10, so an East filter matches exactly 3 rows.
        DB.execute(null, "INSERT INTO qt_sales SELECT x, CASE WHEN x <= 3 THEN 'East' ELSE 'West' END, x * 10 FROM SYSTEM_RANGE(1, 600)", null);
        DashboardFileStore store = new DashboardFileStore();
        dashboardId = store.createDashboard("s1", "sess-q", "d");
        Map<String, Object> p = new HashMap<>();
        p.put("paramName", "region");
        p.put("dbField", "region");
        // With these dataType and operator codes, the preview test shows the filter rendered as an
        // equality, "region" = 'East'.
        p.put("dataType", "0");
        p.put("operator", "0");
        Map<String, Object> q = new HashMap<>();
        q.put("queryKey", "k");
        q.put("sqlTemplate", "select id, amount from qt_sales WHERE 1=1 {{FILTERS}} order by id");
        q.put("filterParams", Collections.singletonList(p));
        store.saveQueries(dashboardId, Collections.singletonList(q));
    }

    static Map<String, Object> call(byte[] bytes) {
        return JsonUtil.decodeFromString(new String(bytes, StandardCharsets.UTF_8), Map.class);
    }

    /**
     * Arguments are alternating key and value; an odd count makes kv[i + 1] throw
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> data(Map<String, Object> response) {
        // The whole response becomes the assertion message, so a failure shows the service's error
        // text.
        assertTrue((Boolean) response.get("status"), String.valueOf(response));
        return (Map<String, Object>) response.get("data");
    }

    @Test
    void sqlExecuteAnswersRowsAndCount() {
        Map<String, Object> data = data(call(service.sqlExecute(params("subjectId", "s1",
                "sql", "select region, sum(amount) total from qt_sales where id <= 4 group by region order by region"))));
        assertEquals(2, data.get("rowCount"));
        // Rows with id <= 4 give East 10+20+30 = 60 and West 40; ordering by region puts East
        // first, so row 0 holds total 60.
        assertEquals(60, ((Map<?, ?>) ((List<?>) data.get("data")).get(0)).get("total"));

        Map<String, Object> blank = call(service.sqlExecute(params("subjectId", " ", "sql", "select 1")));
        assertFalse((Boolean) blank.get("status"));
        // A whitespace-only subjectId counts as empty and is rejected with this exact message.
        assertEquals("subjectId 和 sql 不能为空", blank.get("errorMsg"));
        assertFalse((Boolean) call(service.sqlExecute(params("subjectId", "s1", "sql", "select * from no_such_table"))).get("status"));
    }

    @Test
    void executesRegisteredQueryWithFiltersAndCapsTheRows() {
        Map<String, Object> east = data(call(service.executeRegisteredQuery(params("dashboardId", dashboardId,
                "queryKey", "k", "filters", "{\"region\":\"East\"}"))));
        assertEquals(3, east.get("rowCount"));

        Map<String, Object> all = data(call(service.executeRegisteredQuery(params("dashboardId", dashboardId, "queryKey", "k"))));
        // rowCount reports all 600 matching rows while the returned data list stops at 500.
        assertEquals(600, all.get("rowCount"));
        assertEquals(500, ((List<?>) all.get("data")).size());

        assertFalse((Boolean) call(service.executeRegisteredQuery(params("dashboardId", dashboardId))).get("status"));
        // A filter key that is not one of the query's declared parameters ("month") makes the call
        // fail.
        assertFalse((Boolean) call(service.executeRegisteredQuery(params("dashboardId", dashboardId,
                "queryKey", "k", "filters", "{\"month\":\"1\"}"))).get("status"));
    }

    @Test
    void previewsTheFinalSqlWithoutWhereOneEqOne() {
        assertEquals("select id, amount from qt_sales WHERE \"region\" = 'East' order by id",
                data(call(service.previewRegisteredQuery(params("dashboardId", dashboardId,
                        "queryKey", "k", "filters", "{\"region\":\"East\"}")))).get("finalSql"));
        // With no filters, both the placeholder and "WHERE 1=1" are removed, and the surrounding
        // spaces remain; the expected string depends on that exact spacing.
        assertEquals("select id, amount from qt_sales   order by id",
                data(call(service.previewRegisteredQuery(params("dashboardId", dashboardId, "queryKey", "k")))).get("finalSql"));
    }

    @Test
    void answersTheIconSprite() {
        assertTrue(((String) data(call(service.getDashboardIconSprite(params()))).get("svg")).startsWith("<svg"));
    }
}
