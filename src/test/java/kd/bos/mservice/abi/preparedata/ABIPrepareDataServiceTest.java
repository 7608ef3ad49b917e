/*
 * Calls each prepare-data method of `ABIPrepareDataService` by name on a fresh service that is
 * given a user context, DB executor and transaction manager. It reads back the JSON answer. Seeded
 * rows cover a completed table, an extracting table that still has a resource, a missing table,
 * and a chart reference to the completed table. Together these drive the `finish` and `success`
 * flags and the error status.
 */
package kd.bos.mservice.abi.preparedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kingdee.abi.common.context.UserContext;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mservice.abishared.common.db.DBExecutorImpl;
import kd.bos.mservice.abishared.common.db.TransactionManagementImpl;

class ABIPrepareDataServiceTest {

    @BeforeAll
    static void rows() {
        // `pd-done` is fetched and `pd-busy` is still extracting. `pd-busy` also has a resource
        // row, and `pd-chart` references `pd-done` as a `TABLE`.
        DB.update(DBRoute.base, "INSERT INTO t_abi_source_table (fid, fsubjectid, ffetchstate) VALUES ('pd-done', 's', 'COMPLETED'), ('pd-busy', 's', 'EXTRACTING')", null);
        DB.update(DBRoute.base, "INSERT INTO t_abi_resource (fid, fsubjectid) VALUES ('pd-busy', 's')", null);
        DB.update(DBRoute.base, "INSERT INTO t_abi_reference (fsourceid, freftoid, freftype) VALUES ('pd-chart', 'pd-done', 'TABLE')", null);
    }

    private static JsonNode call(String method, Map<String, String> params) throws Exception {
        ABIPrepareDataService service = new ABIPrepareDataService();
        service.setUserContext(new UserContext());
        service.setDBExecutor(DBExecutorImpl.getInstance());
        service.setTx(TransactionManagementImpl.getInstance());
        // Every method called here takes the parameter map and returns JSON bytes, so one
        // reflective call serves them all.
        byte[] bytes = (byte[]) ABIPrepareDataService.class.getMethod(method, Map.class).invoke(service, params);
        return new ObjectMapper().readTree(new String(bytes, StandardCharsets.UTF_8));
    }

    @Test
    void chartIsFinishedWhenFetchedOrWhenNoResourceIsLeft() throws Exception {
        // Finished when the fetch state is completed. Not finished while extracting with a
        // resource still present.
        assertTrue(call("chartPrepareData", Map.of("tableId", "pd-done")).at("/data/finish").asBoolean());
        assertFalse(call("chartPrepareData", Map.of("tableId", "pd-busy")).at("/data/finish").asBoolean());
        // `pd-gone` has neither a table nor a resource, so it counts as finished, and the id is
        // echoed back.
        JsonNode gone = call("chartPrepareData", Map.of("tableId", "pd-gone")).get("data");
        assertTrue(gone.get("finish").asBoolean());
        assertEquals("pd-gone", gone.get("tableId").asText());
    }

    @Test
    void reportAnswersTheFetchStateOfTheTrimmedId() throws Exception {
        // Surrounding spaces are trimmed before lookup, and the trimmed id is what comes back.
        JsonNode data = call("reportPrepareData", Map.of("tableId", " pd-done ")).get("data");
        assertTrue(data.get("success").asBoolean());
        assertEquals("pd-done", data.get("tableId").asText());
        assertFalse(call("reportPrepareData", Map.of("tableId", "pd-busy")).at("/data/success").asBoolean());
        // An id of only spaces answers `success` false.
        assertFalse(call("reportPrepareData", Map.of("tableId", "  ")).at("/data/success").asBoolean());
    }

    @Test
    void dashboardReferenceLeadsToTheChartsTable() throws Exception {
        // `ref` is a JSON object; its `refToId` names the chart, whose reference row leads to
        // table `pd-done`.
        JsonNode data = call("dsbRefPrepareData", Map.of("ref", "{\"refToId\":\"pd-chart\"}")).get("data");
        assertEquals("pd-done", data.get("tableId").asText());
        assertTrue(data.get("finish").asBoolean());
        // A chart without a reference answers a null `tableId` rather than an error.
        assertTrue(call("dsbRefPrepareData", Map.of("ref", "{\"refToId\":\"pd-none\"}")).at("/data/tableId").isNull());
    }

    @Test
    void aBadRequestAnswersAnError() throws Exception {
        // An unparsable `ref` answers status false instead of throwing.
        assertFalse(call("dsbRefPrepareData", Map.of("ref", "not json")).get("status").asBoolean());
    }
}
