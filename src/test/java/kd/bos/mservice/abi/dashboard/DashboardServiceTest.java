/*
 * Checks that the design path and the publish path each resolve to a dashboard service that
 * reports a table's subject and data readiness from t_abi_source_table. load builds the service
 * the way a request would and parses its byte answer as JSON. Initialization must run once first
 * so the paths resolve.
 */
package kd.bos.mservice.abi.dashboard;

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
import com.kingdee.abi.common.framework.server.dependency.ServiceFactory;
import com.kingdee.abi.common.init.InitializeHelper;
import com.kingdee.abi.dashboard.AbstractDashboardDesignService;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mservice.abishared.common.db.DBExecutorImpl;

class DashboardServiceTest {

    @BeforeAll
    static void start() {
        // Runs before any test so that ServiceFactory can map the request paths to their service
        // classes.
        InitializeHelper.initializeOnStart();
    }

    /** The platform's request on a path: the bound class, injected, its data source of the table. */
    private static JsonNode load(String path, String tableId) throws Exception {
        // The bound class needs a public no-argument constructor; reflection failures propagate
        // through the method's throws Exception.
        AbstractDashboardDesignService service = (AbstractDashboardDesignService) ServiceFactory.getServiceClass(path)
                .getDeclaredConstructor().newInstance();
        service.setUserContext(new UserContext());
        service.setDBExecutor(DBExecutorImpl.getInstance());
        return new ObjectMapper().readTree(new String(service.loadDataSource(Map.of("tableId", tableId)), StandardCharsets.UTF_8));
    }

    @Test
    void designAndPublishPathsReadTheirTableThroughTheDataSourceCreator() throws Exception {
        // A fetch state of COMPLETED is expected to read as dataReady true and a null fetch state
        // as false. A table id with no row at all answers status false instead of throwing.
        DB.update(DBRoute.base, "INSERT INTO t_abi_source_table (fid, fsubjectid, ffetchstate) VALUES ('dsb-t', 'dsb-s', 'COMPLETED'), "
                + "('dsb-new', 'dsb-s', NULL)", null);
        JsonNode design = load("/abi/abiDashboard.do", "dsb-t").get("data");
        assertEquals("dsb-s", design.get("subjectId").asText());
        assertTrue(design.get("dataReady").asBoolean());
        assertFalse(load("/abi/abiPublishDashboard.do", "dsb-new").get("data").get("dataReady").asBoolean());
        assertFalse(load("/abi/abiDashboard.do", "dsb-none").get("status").asBoolean());
    }
}
