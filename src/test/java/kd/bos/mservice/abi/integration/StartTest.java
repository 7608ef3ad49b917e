/*
 * Starts the module through the platform's start-up once, then checks that the registries hold the
 * module's classes, and drives `ABIServiceImpl` entries against seeded tables. Start-up runs with
 * current user 3001. The service is fetched from the platform's service factory, and one subject
 * `st-s` in space `st-space` owns resource `st-r`. Later assertions rely on that user id and those
 * rows for licence refusals, schedule records, resource permissions, message bus actions and the
 * AI invoker.
 */
package kd.bos.mservice.abi.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.kingdee.abi.ai.harness.oc.embedded.EmbeddedHarnessServer;
import com.kingdee.abi.collaboration.access.SpaceAccessStrategy;
import com.kingdee.abi.collaboration.access.SpaceResourceEnum;
import com.kingdee.abi.common.framework.manage.ClientManager;
import com.kingdee.abi.common.framework.server.dependency.ServiceFactory;
import com.kingdee.abi.common.init.InitializeHelper;
import com.kingdee.abi.common.strategy.CustomStrategyRegistrar;
import com.kingdee.abi.common.strategy.license.ILicenceChecker;
import com.kingdee.abi.data.domain.source.SourceDomainFactory;
import com.kingdee.abi.msgbus.MessageBusService;
import com.kingdee.abi.table.permission.PermissionProviderInitializer;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mservice.abi.ABIServiceImpl;
import kd.bos.mservice.abi.ai.harness.HarnessChatService;
import kd.bos.mservice.abi.common.security.COSMICLicenseChecker;
import kd.bos.mservice.abi.data.domain.ERPCloudEntitySourceDomain;
import kd.bos.mservice.abi.permission.EntityRuntimePermissionProviderImpl;

/** The start as the platform makes it, then the entries of ABIServiceImpl. */
class StartTest {

    /**
     * Resolved from the platform's factory after start-up, so each test calls the instance that
     * start-up registered.
     */
    private static ABIServiceImpl service;

    @BeforeAll
    static void start() {
        // The current user is set before start-up; assertions below expect 3001 in licence
        // messages and in sent actions.
        RequestContext.get().setCurrUserId(3001L);
        InitializeHelper.initializeOnStart();
        service = (ABIServiceImpl) kd.bos.service.ServiceFactory.getService("ABIServiceImpl");
        // `MERGE ... KEY (fid)` inserts or replaces by id, so the seed rows do not clash with rows
        // other test classes put in the same tables.
        DB.update(DBRoute.base, "MERGE INTO t_abi_subject (fid, fspaceid) KEY (fid) VALUES ('st-s', 'st-space')", null);
        DB.update(DBRoute.base, "MERGE INTO t_abi_resource (fid, fsubjectid) KEY (fid) VALUES ('st-r', 'st-s')", null);
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    void startUpFillsTheRegistriesWithTheModulesClasses() throws Exception {
        // Each listed path must map to some registered class; only the chat path is checked
        // against an exact class.
        assertEquals(HarnessChatService.class, ServiceFactory.getServiceClass("/abi/aiChat.do"));
        for (String path : new String[]{"/abi/license.do", "/abi/aiQuery.do", "/abi/aiConfigMigration.do", "/abi/prepare.do",
                "/abi/core.do", "/abi/imagelib.do", "/abi/linkage.do", "/abi/abiDashboard.do", "/abi/aiDoc.do", "/abi/chart.do"}) {
            assertTrue(ServiceFactory.getServiceClass(path) != null, path);
        }
        assertInstanceOf(COSMICLicenseChecker.class, CustomStrategyRegistrar.getStrategy(ILicenceChecker.class));
        assertInstanceOf(EntityRuntimePermissionProviderImpl.class, PermissionProviderInitializer.getProvider());
        assertInstanceOf(ERPCloudEntitySourceDomain.class, SourceDomainFactory.getBizMetaSourceDomainImp("ERPCloudEntity"));
        assertEquals("st-space", SpaceAccessStrategy.INSTANCE.convert(SpaceResourceEnum.RESOURCE, "st-r").getSpaceId());
        // Polls at most 100 times at 50 ms, about five seconds, for the embedded harness to report
        // ready.
        for (int i = 0; i < 100 && !EmbeddedHarnessServer.getInstance().isReady(); i++) {
            Thread.sleep(50);
        }
        assertTrue(EmbeddedHarnessServer.getInstance().isReady());
    }

    @Test
    void aScheduleRunStopsBehindTheLicence() {
        // The table is left in `EXTRACTING` so the test can check the refused run does not change
        // its fetch state.
        DB.update(DBRoute.base, "INSERT INTO t_abi_source_table (fid, fsubjectid, ffetchstate) VALUES ('st-t', 'st-s', 'EXTRACTING')", null);
        // Runs a source-table extract job as user 3001. The answer must carry status false and the
        // `NOLICENSE` state.
        String answer = text(service.doScheduleExecute("st-task", Map.of("JobType", "abiSourceTableExtractData",
                "name", "sales", "tableId", "st-t", "subjectId", "st-s", "userId", "3001")));
        assertTrue(answer.contains("\"status\":false") && answer.contains("NOLICENSE"), answer);
        // The schedule record stores state and message, which are joined with ':' to compare both
        // at once.
        assertEquals("NOLICENSE:user 3001 holds no licence of app abi for WORKBENCH", DB.query(DBRoute.base,
                "SELECT fstate || ':' || fmessage FROM t_abi_schedule_execute WHERE fscheduleid = 'st-task'", rs -> rs.next() ? rs.getString(1) : null));
        assertEquals("EXTRACTING", DB.query(DBRoute.base, "SELECT ffetchstate FROM t_abi_source_table WHERE fid = 'st-t'",
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void scheduleRecordsAreCleanedAndClosed() throws Exception {
        // One `SUCCESS` record is two years old and one `EXECUTING` record is current.
        DB.update(DBRoute.base, "INSERT INTO t_abi_schedule_execute (fid, fscheduleid, fstate, fstarttime) VALUES "
                + "('st-old', 'st-c', 'SUCCESS', DATEADD('YEAR', -2, CURRENT_TIMESTAMP)), ('st-new', 'st-c', 'EXECUTING', CURRENT_TIMESTAMP)", null);
        service.deleteScheduleRecordsOlderThanOneYear("t", Map.of());
        service.closeExecutingSchedule("t", Map.of());
        // The query appends "+" when a second row exists. So the old record must be deleted, and
        // the executing one must be the only row, closed as `EXCEPTION`.
        assertEquals("st-new:EXCEPTION", DB.query(DBRoute.base, "SELECT fid || ':' || fstate FROM t_abi_schedule_execute WHERE fscheduleid = 'st-c'",
                rs -> rs.next() ? rs.getString(1) + (rs.next() ? "+" : "") : null));
    }

    @Test
    void resourcePermissionFollowsTheSubject() {
        // Permission follows subject membership: false before user 3001 joins `st-s` and true
        // after. An unknown resource answers status false instead of data false.
        assertEquals("{\"data\":false,\"status\":true}", text(service.checkResourcePermission("st-r")));
        DB.update(DBRoute.base, "INSERT INTO t_abi_subject_user (fsubjectid, fuserid) VALUES ('st-s', '3001')", null);
        assertEquals("{\"data\":true,\"status\":true}", text(service.checkResourcePermission("st-r")));
        assertTrue(text(service.checkResourcePermission("st-unknown")).contains("\"status\":false"));
    }

    @Test
    void clientsAndMessagesReachTheEngine() {
        // Closing is checked through `ClientManager` rather than through the service's answer.
        service.closeClient(List.of("st-client"));
        assertTrue(ClientManager.isClientClosed("st-client"));
        service.sendFilterAction(List.of("st-node"), "eq", "east");
        service.sendRefreshAction(List.of("st-node"));
        List<Map<String, Object>> sent = MessageBusService.getSentActions();
        // Filter then refresh were sent, so the filter action is second to last, and the refresh
        // action, last, carries the current user.
        assertEquals("filter", sent.get(sent.size() - 2).get("action"));
        assertEquals("3001", sent.get(sent.size() - 1).get("userId"));
    }

    @Test
    void aiServiceCallsGoThroughTheInvoker() {
        // Grants user 3001 the workbench permission row the invoked check is expected to read.
        DB.update(DBRoute.base, "INSERT INTO t_abi_user_perm VALUES ('3001', 'workbench')", null);
        assertEquals(Map.of("manage", true, "theme", true), service.invokeAiService("checkAbiPermission").getData());
    }
}
