/*
 * Checks RegisteredQueryExecutor in two parts. The first is static validation of SQL templates and
 * of a dashboard's set of query registrations. The second is prepare, which loads a query stored
 * through DashboardFileStore and fills its {{FILTERS}} and {{LINKAGE}} placeholders from a JSON
 * object of filter values and a JSON linkage list or object. prepare returns the subject id with
 * the final SQL, and the bad inputs tried here all end in DirectSqlValidationException.
 */
package kd.bos.mservice.abi.ai.rest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.kingdee.abi.ai.recall.domain.support.DirectSqlValidationException;

import kd.bos.mservice.abi.ai.rest.dto.dashboard.DashboardFileStore;

class RegisteredQueryExecutorTest {

    static Map<String, Object> param(String name, String field, String type, String op) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("paramName", name);
        p.put("dbField", field);
        p.put("dataType", type);
        p.put("operator", op);
        return p;
    }

    static Map<String, Object> query(String key, String sql, Map<String, Object>... params) {
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("queryKey", key);
        q.put("sqlTemplate", sql);
        q.put("filterParams", Arrays.asList(params));
        return q;
    }

    @Test
    void validatesTemplatesAndRegistrations() {
        // Templates may use WITH and the placeholders and need no LIMIT; a write or any second
        // statement is rejected.
        RegisteredQueryExecutor.validateSqlTemplate("with x as (select a from t) select a from x where 1=1 {{FILTERS}} {{LINKAGE}}");
        assertThrows(DirectSqlValidationException.class, () -> RegisteredQueryExecutor.validateSqlTemplate("delete from t"));
        assertThrows(DirectSqlValidationException.class, () -> RegisteredQueryExecutor.validateSqlTemplate("select a from t; drop table t"));
        assertThrows(DirectSqlValidationException.class, () -> RegisteredQueryExecutor.validateSqlTemplate("select a from t where b = 1; select 2"));

        // k1 and k2 declare the same region param and k3 declares none, so this set registers
        // cleanly.
        Map<String, Object> queries = new LinkedHashMap<>();
        queries.put("k1", query("k1", "select a from t where 1=1 {{FILTERS}}", param("region", "region", "0", "0")));
        queries.put("k2", query("k2", "select b from t where 1=1 {{FILTERS}}", param("region", "region", "0", "0")));
        queries.put("k3", query("k3", "select c from t"));
        RegisteredQueryExecutor.validateDashboardRegistration(queries);

        // Giving k4 an amount param unlike k1's region, and giving k3 a linkage dimension
        // t.region, breaks the registration; one exception names both problems.
        queries.put("k4", query("k4", "select d from t where 1=1 {{FILTERS}}", param("amount", "amount", "1", "1")));
        ((Map<String, Object>) queries.get("k3")).put("linkageDimensions", Collections.singletonList("t.region"));
        DirectSqlValidationException e = assertThrows(DirectSqlValidationException.class,
                () -> RegisteredQueryExecutor.validateDashboardRegistration(queries));
        assertTrue(e.getMessage().contains("[k4]") && e.getMessage().contains("[k1]") && e.getMessage().contains("t.region"), e.getMessage());
    }

    @Test
    void prepareFillsFiltersAndLinkageByOperatorAndType() throws IOException {
        DashboardFileStore store = new DashboardFileStore();
        String id = store.createDashboard("s1", "sess-prepare", "d");
        // The region field is stored already double-quoted; in the final SQL every field appears
        // double-quoted once.
        store.saveQueries(id, Collections.singletonList(query("k",
                "select region, amount from t where 1=1 {{FILTERS}} {{LINKAGE}}",
                param("r", "\"region\"", "0", "3"), param("min", "amount", "1", "1"),
                param("name", "name", "0", "4"), param("ids", "id", "1", "5"), param("day", "biz_date", "2", "2"))));

        // Filter values are keyed by paramName; linkage is a list of dimension-value pairs.
        RegisteredQueryExecutor.PreparedQuery p = RegisteredQueryExecutor.prepare(store, id, "k",
                "{\"r\":\"East, O'Hare\",\"min\":\"10\",\"name\":\"ab\",\"ids\":\"1,2\",\"day\":\"2024-01-31\"}",
                "[{\"dimension\":\"channel\",\"value\":\"web\"}]");
        assertEquals("s1", p.getSubjectId());
        String sql = p.getFinalSql();
        // A comma list is split and trimmed into an IN list, with the single quote in O'Hare
        // doubled.
        assertTrue(sql.contains(" AND \"region\" IN ('East', 'O''Hare')"), sql);
        // Numeric values stay unquoted, while text and date values are quoted.
        assertTrue(sql.contains(" AND \"amount\" >= 10"), sql);
        assertTrue(sql.contains(" AND \"name\" LIKE '%ab%'"), sql);
        assertTrue(sql.contains(" AND \"id\" NOT IN (1, 2)"), sql);
        assertTrue(sql.contains(" AND \"biz_date\" <= '2024-01-31'"), sql);
        // Linkage conditions come last, after the filters.
        assertTrue(sql.endsWith(" AND \"channel\" = 'web'"), sql);

        // a linkage on the filter's field wins over the filter
        String linked = RegisteredQueryExecutor.prepare(store, id, "k", "{\"r\":\"East\"}",
                "{\"dimension\":\"region\",\"value\":\"North\"}").getFinalSql();
        // Linkage may also be a single object. The dropped filter leaves the run of spaces before
        // AND.
        assertTrue(linked.endsWith("where 1=1   AND \"region\" = 'North'"), linked);

        // These are rejected: a non-number for a numeric param, a non-number inside a numeric
        // list, an unknown param name, an unknown query key and an unknown dashboard id.
        assertThrows(DirectSqlValidationException.class, () -> RegisteredQueryExecutor.prepare(store, id, "k", "{\"min\":\"ten\"}", null));
        assertThrows(DirectSqlValidationException.class, () -> RegisteredQueryExecutor.prepare(store, id, "k", "{\"ids\":\"1,x\"}", null));
        assertThrows(DirectSqlValidationException.class, () -> RegisteredQueryExecutor.prepare(store, id, "k", "{\"other\":\"1\"}", null));
        assertThrows(DirectSqlValidationException.class, () -> RegisteredQueryExecutor.prepare(store, id, "nokey", null, null));
        assertThrows(DirectSqlValidationException.class, () -> RegisteredQueryExecutor.prepare(store, "nodash", "k", null, null));
    }
}
