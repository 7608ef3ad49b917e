package kd.bos.mservice.abi.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.dashboard.AbstractDashboardDesignService;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mservice.abishared.common.db.DBExecutorImpl;

class DashboardServiceTest {

    private static JsonNode load(AbstractDashboardDesignService service, String tableId) throws Exception {
        service.setUserContext(new UserContext());
        service.setDBExecutor(DBExecutorImpl.getInstance());
        return new ObjectMapper().readTree(new String(service.loadDataSource(Map.of("tableId", tableId)), StandardCharsets.UTF_8));
    }

    @Test
    void bothServicesReadTheirTableThroughTheDataSourceCreator() throws Exception {
        DB.update(DBRoute.base, "INSERT INTO t_abi_source_table (fid, fsubjectid, ffetchstate) VALUES ('dsb-t', 'dsb-s', 'COMPLETED')", null);
        for (AbstractDashboardDesignService service : new AbstractDashboardDesignService[]{new DashboardDesignService(), new PublishDashboardService()}) {
            JsonNode data = load(service, "dsb-t").get("data");
            assertEquals("dsb-s", data.get("subjectId").asText());
            assertTrue(data.get("dataReady").asBoolean());
        }
        assertFalse(load(new DashboardDesignService(), "dsb-none").get("status").asBoolean());
    }
}
