/*
 * Walks a dashboard through DashboardFileStore. It creates the dashboard for a subject and
 * session, saves registered queries, previews a filter merge without writing it, then persists the
 * merge. It also checks that bad saves are rejected with IOException and that AiServiceDelegate
 * deletes by session.
 */
package kd.bos.mservice.abi.ai.rest.dto.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.mservice.abi.ai.delegate.AiServiceDelegate;

class DashboardFileStoreTest {

    static Map<String, Object> param(String name, String field) {
        Map<String, Object> p = new HashMap<>();
        p.put("paramName", name);
        p.put("dbField", field);
        p.put("dataType", "0");
        p.put("operator", "0");
        return p;
    }

    /**
     * Builds one query registration. A copy of the params goes into a mutable list, and patchMode
     * here is either replace or mergeFilterParams.
     */
    static Map<String, Object> query(String key, String sql, String patchMode, Map<String, Object>... params) {
        Map<String, Object> q = new HashMap<>();
        q.put("queryKey", key);
        q.put("sqlTemplate", sql);
        q.put("filterParams", new ArrayList<>(Arrays.asList(params)));
        q.put("patchMode", patchMode);
        return q;
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsSavesPatchesAndDeletesBySession() throws IOException {
        DashboardFileStore store = new DashboardFileStore();
        String session = UUID.randomUUID().toString();
        String id = store.createDashboard("s1", session, "Sales");
        // A dashboard in another session, with no name, shows that the deletion below is scoped to
        // one session.
        String other = store.createDashboard("s1", UUID.randomUUID().toString(), null);
        assertTrue(store.exists(id));

        store.saveQueries(id, Collections.singletonList(
                query("k", "select a from t where 1=1 {{FILTERS}}", "replace", param("a", "x"), param("b", "y"))));
        // Merge entries match stored params by paramName: a is replaced in place by field x2, b is
        // kept and c is appended, giving x2, y, z.
        Map<String, Object> merge = query("k", null, "mergeFilterParams", param("a", "x2"), param("c", "z"));
        Map<String, Object> preview = store.previewMergedQueries(id, Collections.singletonList(merge));
        List<Map<String, Object>> merged = (List<Map<String, Object>>) ((Map<String, Object>) preview.get("k")).get("filterParams");
        assertEquals(Arrays.asList("x2", "y", "z"), Arrays.asList(merged.get(0).get("dbField"), merged.get(1).get("dbField"), merged.get(2).get("dbField")));
        // Preview leaves the stored query untouched, still with two params.
        assertEquals(2, ((List<?>) ((Map<String, Object>) ((Map<String, Object>) store.load(id).get("queries")).get("k")).get("filterParams")).size());

        store.saveQueries(id, Collections.singletonList(merge));
        Map<String, Object> saved = (Map<String, Object>) ((Map<String, Object>) store.load(id).get("queries")).get("k");
        // A null sqlTemplate in a merge keeps the stored template.
        assertEquals("select a from t where 1=1 {{FILTERS}}", saved.get("sqlTemplate"));
        assertEquals(3, ((List<?>) saved.get("filterParams")).size());
        assertEquals("Sales", store.load(id).get("name"));

        // Merging into a key that is not yet stored, or saving to an unknown dashboard id, throws
        // IOException.
        assertThrows(IOException.class, () -> store.saveQueries(id,
                Collections.singletonList(query("missing", null, "mergeFilterParams"))));
        assertThrows(IOException.class, () -> store.saveQueries("no-such", new ArrayList<>()));

        AiServiceDelegate.deleteDashboardsBySessionId(session);
        assertFalse(store.exists(id));
        // After deletion, load returns null, while the other session's dashboard remains.
        assertNull(store.load(id));
        assertTrue(store.exists(other));
    }
}
