/*
 * Tests the chat service methods against fixture rows seeded once for the class, checking the JSON
 * each call returns. Every test starts as user 3001; some tests switch user through the shared
 * request context. The call and data helpers are public and static so the harness tests can reuse
 * them.
 */
package kd.bos.mservice.abi.ai.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mservice.abi.ai.harness.HarnessChatService;
import kd.bos.mservice.abishared.common.context.IntegratedUserContext;
import kd.bos.mservice.abishared.common.db.DBExecutorImpl;
import kd.bos.mservice.abishared.common.db.TransactionManagementImpl;

/** /abi/aiChat.do as the platform calls it: a new HarnessChatService, injected, then the method. */
public class AiChatServiceTest {

    /**
     * MERGE ... KEY upserts by key, so rerunning those statements replaces rows; the plain INSERT
     * statements have no such key and add rows each time.
     */
    @BeforeAll
    static void data() {
        // User 3001 has role analyst and belongs to space csp1, which user 3002 created. Subjects
        // cs1 and cs3 lie in csp1, and cs2 and cs4 in csp9, which has no members. cs2 is granted
        // to the analyst role and cs1 directly to 3001, while cs4 has no grant and serves as the
        // forbidden subject. Of the three chart favourites for biz 77, only row 1 belongs to 3001
        // and is not a system chart; biz 77 points to agent 900, whose date setting is MONTH.
        String[] sql = {
            "MERGE INTO t_user (fid, fname) KEY (fid) VALUES (3001, 'Carol'), (3002, 'Dave')",
            "INSERT INTO t_user_role (fuserid, froleid) VALUES (3001, 'analyst')",
            "MERGE INTO t_abi_space (fid, fcreatorid) KEY (fid) VALUES ('csp1', '3002')",
            "INSERT INTO t_abi_space_member (fspaceid, fuserid) VALUES ('csp1', '3001')",
            "MERGE INTO t_abi_subject (fid, fspaceid, fname, fdescription, fmodifydate) KEY (fid) VALUES"
                    + " ('cs1', 'csp1', 'Sales', 'sales', '2024-01-02 10:00:00'), ('cs2', 'csp9', 'Stock', 'stock', '2024-03-01 10:00:00'),"
                    + " ('cs3', 'csp1', 'Salary', 'hr', '2024-02-01 10:00:00'), ('cs4', 'csp9', 'Secret', 'x', NULL)",
            "INSERT INTO t_abi_ai_subject_auth VALUES ('cs2', 'role', 'analyst')",
            "INSERT INTO t_abi_subject_user (fsubjectid, fuserid) VALUES ('cs1', '3001')",
            "MERGE INTO t_abi_resource (fid, fsubjectid, fname, ftype) KEY (fid) VALUES ('cr1', 'cs1', 'Orders', 'table'),"
                    + " ('cr2', 'cs1', 'Margin', 'dataAnalysis'), ('cr3', 'cs4', 'Hidden', 'table'),"
                    + " ('cr5', 'cs4', 'Hidden model', 'dataAnalysis')",
            "MERGE INTO t_abi_source_table (fid, fsubjectid) KEY (fid) VALUES ('cr1', 'cs1')",
            "MERGE INTO t_abi_source_table_model KEY (fid) VALUES ('cr1', 'DB', 'orders_db', '[{\"name\":\"orders\"}]')",
            "MERGE INTO t_abi_analysis_table KEY (fid) VALUES ('cr2', 'Margin', '{\"measures\":[\"margin\"]}'), ('cr5', 'Hidden model', NULL)",
            "INSERT INTO t_cbi_user_chart_collect (fid, fuserid, fbizid, fdataid, fcharttype, ftitle, fcondition, fsystem, fcreatetime)"
                    + " VALUES (1, 3001, 77, 5, 'bar', 'Sales by month', '{\"startDate\":\"2024-01\"}', '0', NOW()),"
                    + " (2, 3001, 77, 6, 'line', 'System chart', NULL, '1', NOW()), (3, 3002, 77, 7, 'pie', 'Other user', NULL, '0', NOW())",
            "MERGE INTO t_cbi_agent_base KEY (fid) VALUES (77, 900)",
            "INSERT INTO t_cbi_aggr_date_config VALUES (900, 'MONTH')",
            "MERGE INTO t_abi_ai_subject_config KEY (fsubjectid) VALUES ('cs1', TRUE, 'Ask sales', '[{\"content\":\"Top region?\",\"order\":1}]'),"
                    + " ('cs2', TRUE, 'Ask stock', NULL), ('cs3', FALSE, NULL, NULL), ('cs4', TRUE, NULL, NULL)",
            "MERGE INTO chatbi_legal_document KEY (id) VALUES (1, 'Privacy', 'privacy', '2', 'u1', TRUE, 'A', 2),"
                    + " (2, 'Terms', 'terms', '1', 'u2', TRUE, 'A', 1), (3, 'Privacy', 'privacy', '1', 'u0', TRUE, 'B', 2)",
        };
        for (String s : sql) {
            DB.execute(DBRoute.base, s, null);
        }
    }

    @BeforeEach
    void user() {
        // Rebuilt before each test, which undoes the user switch to 9999 made in the
        // legal-document test.
        RequestContext rc = new RequestContext();
        rc.setCurrUserId(3001L);
        rc.setUserName("Carol");
        rc.setTenantId("t1");
        RequestContext.set(rc);
    }

    /**
     * Pairs alternating name and value arguments, so call("m", "a", 1) passes {a=1}, and an odd
     * count fails with ArrayIndexOutOfBoundsException. Each call uses a new service with freshly
     * injected context, executor and transaction manager.
     */
    public static JSONObject call(String method, Object... pairs) throws Exception {
        HarnessChatService service = new HarnessChatService();
        service.setUserContext(new IntegratedUserContext());
        service.setDBExecutor(DBExecutorImpl.getInstance());
        service.setTx(TransactionManagementImpl.getInstance());
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        // Only a public method taking a single Map is found. Its result must be UTF-8 JSON bytes,
        // and exceptions it throws arrive wrapped in InvocationTargetException.
        byte[] out = (byte[]) HarnessChatService.class.getMethod(method, Map.class).invoke(service, params);
        return JSONObject.parseObject(new String(out, StandardCharsets.UTF_8));
    }

    /**
     * Fails with the whole response as the message unless status is true, then returns the payload
     * nested at data.data.
     */
    public static Object data(JSONObject response) {
        assertTrue(response.getBooleanValue("status"), response.toJSONString());
        return response.getJSONObject("data").get("data");
    }

    @Test
    void userInfoAndGlobalConfigAndAssistant() throws Exception {
        assertEquals("Carol", ((JSONObject) data(call("getUserInfo"))).getString("userName"));
        // Only the suffix of the SSE URL is checked, so the host part may vary.
        assertTrue(((JSONObject) data(call("getAppGlobalConfig"))).getString("AppGlobal_SSE_URL").endsWith("ABISSEService"));
        assertEquals("ChatBI-001", ((JSONObject) data(call("getAssistantInfo"))).getString("number"));
    }

    @Test
    void userSettingIsSaved() throws Exception {
        // Both saves return true whatever the value, and the stored value read back afterwards is
        // the later "false".
        assertEquals(Boolean.TRUE, data(call("userDefined", "type", "largefont_mode", "value", "true")));
        assertEquals(Boolean.TRUE, data(call("userDefined", "type", "largefont_mode", "value", "false")));
        assertEquals("false", DB.query(DBRoute.of("aidb"), "SELECT fvalue FROM t_cbi_userdefined WHERE fuid = '3001'",
                null, rs -> rs.next() ? rs.getString(1) : null));
        // Saving the same feature guide twice must still leave exactly one row for the user.
        data(call("userDefined", "type", "feature_guide", "value", "chart_guide"));
        data(call("userDefined", "type", "feature_guide", "value", "chart_guide"));
        assertEquals(1, (int) DB.query(DBRoute.of("aidb"), "SELECT COUNT(*) FROM t_cbi_feature_guide WHERE fuid = '3001'",
                null, rs -> rs.next() ? rs.getInt(1) : 0));
    }

    @Test
    void legalDocumentsSigningAndSignState() throws Exception {
        JSONArray docs = (JSONArray) data(call("getPrivacyPolicy"));
        // Expects terms before privacy, with a single privacy entry even though two privacy rows
        // are seeded.
        assertEquals(List.of("terms", "privacy"), docs.stream().map(d -> ((JSONObject) d).getString("code")).collect(java.util.stream.Collectors.toList()));

        JSONObject state = (JSONObject) data(call("checkPrivacyPolicyState", "codes", "privacy,terms"));
        assertFalse(state.getBooleanValue("hadSign"));
        // Before any signing, both requested codes are listed as needing an update.
        assertEquals(2, state.getJSONArray("update").size());

        List<Map<String, Object>> privacy = List.of(Map.of("name", "Privacy", "code", "privacy", "version", "2"));
        data(call("signPrivacyPolicy", "isAgree", true, "privacyPolicys", privacy));
        data(call("signPrivacyPolicy", "isAgree", true, "privacyPolicys", List.of(Map.of("name", "Terms", "code", "terms", "version", "1"))));
        assertTrue(((JSONObject) data(call("checkPrivacyPolicyState", "codes", "privacy,terms"))).getBooleanValue("hadSign"));

        // Refusing privacy after agreeing marks the user unsigned again and leaves privacy as the
        // first document to update. Exactly one privacy record with ishistorical 'A' remains for
        // 3001.
        data(call("signPrivacyPolicy", "isAgree", false, "privacyPolicys", privacy));
        state = (JSONObject) data(call("checkPrivacyPolicyState", "codes", "privacy,terms"));
        assertFalse(state.getBooleanValue("hadSign"));
        assertEquals("privacy", state.getJSONArray("update").getJSONObject(0).getString("code"));
        assertEquals(1, (int) DB.query(DBRoute.base, "SELECT COUNT(*) FROM chatbi_privacy_agreement WHERE createrfield = 3001"
                + " AND code = 'privacy' AND ishistorical = 'A'", null, rs -> rs.next() ? rs.getInt(1) : 0));

        // User 9999 has no seeded user row, and the same sign call then fails.
        RequestContext.get().setCurrUserId(9999L);
        assertFalse(call("signPrivacyPolicy", "isAgree", true, "privacyPolicys", privacy).getBooleanValue("status"));
    }

    @Test
    void topicsAreTheEnabledSubjectsOfTheUsersSpacesAndAuthorisations() throws Exception {
        // cs3 is absent because its AI setting is disabled, and cs4 because the user cannot reach
        // it. cs2 comes through the analyst role and is listed first. Its tips and first question
        // become inputTips and questions[0].question.
        JSONArray topics = (JSONArray) data(call("getAllUserfulTopic"));
        assertEquals(List.of("cs2", "cs1"), topics.stream().map(t -> ((JSONObject) t).getString("id")).collect(java.util.stream.Collectors.toList()));
        JSONObject sales = topics.getJSONObject(1);
        assertEquals("Ask sales", sales.getString("inputTips"));
        assertEquals("Top region?", sales.getJSONArray("questions").getJSONObject(0).getString("question"));
        // The keyword "Sto" leaves only the Stock subject.
        assertEquals(1, ((JSONArray) data(call("getAllUserfulTopic", "keyword", "Sto"))).size());
    }

    @Test
    void subjectResourcesAndTableModelsOnlyForPermittedSubjects() throws Exception {
        // Registering the DB source type lets cr1's DB-typed table model load.
        com.kingdee.abi.data.util.SourceFactory.registBizMetaSource("DB", com.kingdee.abi.data.model.designtime.source.DBSource.class);
        // These two methods put their payload directly under data, so data() is not used here.
        JSONArray resources = call("listBySubjectId", "subjectId", "cs1").getJSONArray("data");
        assertEquals(List.of("Margin", "Orders"), resources.stream().map(r -> ((JSONObject) r).getString("name")).collect(java.util.stream.Collectors.toList()));
        JSONObject box = call("loadSourceTableModel", "subjectId", "cs1", "tableId", "cr1").getJSONObject("data");
        // The alias is taken from the name in the stored model JSON.
        assertEquals("orders", box.getJSONArray("entities").getJSONObject(0).getString("alias"));
        assertEquals("margin", call("loadSourceTableModel", "subjectId", "cs1", "tableId", "cr2").getJSONObject("data")
                .getJSONObject("model").getJSONArray("measures").getString(0));
        // an analysis table of another subject is not one of the permitted subject's
        assertFalse(call("loadSourceTableModel", "subjectId", "cs1", "tableId", "cr5").getBooleanValue("status"));
        // cs4 is refused by both methods with the same fixed message.
        for (String method : new String[]{"listBySubjectId", "loadSourceTableModel"}) {
            JSONObject refused = call(method, "subjectId", "cs4", "tableId", "cr3");
            assertFalse(refused.getBooleanValue("status"));
            assertEquals("无权访问该主题资源", refused.getString("errorMsg"));
        }
        // A call without subjectId fails rather than listing anything.
        assertFalse(call("listBySubjectId").getBooleanValue("status"));
    }

    @Test
    void chartFavouritesOfTheUserWithTheAgentsDateType() throws Exception {
        // Row 2 is a system chart and row 3 belongs to user 3002, leaving one chart. Its
        // condition's startDate is lifted to a top-level field, and aggDateType comes from agent
        // 900's date setting.
        JSONArray charts = (JSONArray) data(call("getChartCollect", "bizId", "77"));
        assertEquals(1, charts.size());
        assertEquals("Sales by month", charts.getJSONObject(0).getString("title"));
        assertEquals("2024-01", charts.getJSONObject(0).getString("startDate"));
        assertEquals("MONTH", charts.getJSONObject(0).getString("aggDateType"));
    }
}
