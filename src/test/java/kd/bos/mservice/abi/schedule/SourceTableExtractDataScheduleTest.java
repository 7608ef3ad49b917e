package kd.bos.mservice.abi.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.strategy.CustomStrategyRegistrar;
import com.kingdee.abi.datasource.exception.DataSourcePersistenceNoSpaceException;
import com.kingdee.abi.datasource.exception.DataSourcePersistenceSizeLimitedException;
import com.kingdee.abi.filesystem.exception.QingFileStorageLimitException;
import com.kingdee.abi.schedule.model.ExecuteStateEnum;
import com.kingdee.abi.schedule.model.ScheduleMethodNameEnum;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mservice.abi.common.security.COSMICLicenseChecker;
import kd.bos.mservice.abi.schedule.executer.impl.SourceTableExtractDataScheduleExecutor;
import kd.bos.mservice.abishared.common.db.DBExecutorImpl;
import kd.bos.mservice.abishared.common.db.TransactionManagementImpl;
import kd.bos.mservice.abishared.common.schedule.JobParamFactory;
import kd.bos.mservice.abishared.common.schedule.executer.AbstractScheduleExecutor;
import kd.bos.mservice.abishared.common.schedule.executer.ScheduleExecuterFactory;
import kd.bos.mservice.abishared.common.schedule.model.SchedulePO;
import kd.bos.mservice.abishared.common.schedule.model.SourceTableExtractDataJobParam;

class SourceTableExtractDataScheduleTest {

    private static final String JOB_TYPE = ScheduleMethodNameEnum.ABI_SOURCE_TABLE_EXTRACT_DATA.getScheduleMethodName();

    private static Map<String, Object> request() {
        Map<String, Object> params = new HashMap<>(Map.of("pkId", "sc-1", "name", "sales", "tableId", "sc-t", "JobType", JOB_TYPE, "subjectId", "sc-s"));
        params.put("userId", "1001");
        return params;
    }

    @Test
    void aRunStopsBehindTheLicenceCheck() throws Exception {
        SourceTableExtractDataScheduleExecutor.regist();
        CustomStrategyRegistrar.register(new COSMICLicenseChecker());
        DB.update(DBRoute.base, "INSERT INTO t_abi_source_table (fid, fsubjectid, ffetchstate) VALUES ('sc-t', 'sc-s', 'EXTRACTING')", null);
        SourceTableExtractDataJobParam param = (SourceTableExtractDataJobParam) JobParamFactory.getCreator(JOB_TYPE).createJobParam(request());
        assertEquals("sc-t", param.getSourceId());
        assertEquals("sc-s", param.getScheduleParams().get("subjectId"));

        UserContext user = new UserContext();
        user.setUserId("1001");
        AbstractScheduleExecutor executor = ScheduleExecuterFactory.newExecutor(JOB_TYPE);
        executor.init(user, DBExecutorImpl.getInstance(), TransactionManagementImpl.getInstance(), "sc-run");
        SchedulePO schedule = new SchedulePO();
        schedule.setId(param.getPkId());
        schedule.setSourceID(param.getSourceId());
        assertEquals(ExecuteStateEnum.NOLICENSE, executor.run(schedule, param.getScheduleParams()));

        String recorded = DB.query(DBRoute.base, "SELECT fstate || ':' || fmessage FROM t_abi_schedule_execute WHERE fid = 'sc-run'", rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("NOLICENSE:user 1001 holds no licence of app abi for WORKBENCH", recorded);
        assertEquals("EXTRACTING", DB.query(DBRoute.base, "SELECT ffetchstate FROM t_abi_source_table WHERE fid = 'sc-t'", rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void theCreatorNeedsEveryRequiredKey() {
        SourceTableExtractDataScheduleExecutor.regist();
        Map<String, Object> params = request();
        params.remove("tableId");
        assertThrows(NullPointerException.class, () -> JobParamFactory.getCreator(JOB_TYPE).createJobParam(params));
    }

    @Test
    void storageExhaustionIsToldFromOtherFailures() {
        AbstractABIScheduleExecutor executor = new SourceTableExtractDataScheduleExecutor();
        assertEquals(ExecuteStateEnum.NOFILESTORAGE, executor.handleException(new RuntimeException(new DataSourcePersistenceSizeLimitedException("full"))));
        assertEquals(ExecuteStateEnum.NOFILESTORAGE, executor.handleException(new RuntimeException(new DataSourcePersistenceNoSpaceException("no space"))));
        assertEquals(ExecuteStateEnum.NOFILESTORAGE, executor.handleException(new RuntimeException(new IllegalStateException(new QingFileStorageLimitException("limit")))));
        assertEquals(ExecuteStateEnum.EXCEPTION, executor.handleException(new DataSourcePersistenceNoSpaceException("top level")));
        assertEquals(ExecuteStateEnum.EXCEPTION, executor.handleException(new RuntimeException(new IllegalStateException("other"))));
    }
}
