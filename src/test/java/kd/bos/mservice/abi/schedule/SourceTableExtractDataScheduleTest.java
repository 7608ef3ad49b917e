/*
 * Checks the source-table extract schedule: the creator of its job parameters rejects a request
 * missing a required key. The executor's exception handling maps storage exhaustion found in a
 * cause to `NOFILESTORAGE` and anything else to `EXCEPTION`.
 */
package kd.bos.mservice.abi.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.kingdee.abi.datasource.exception.DataSourcePersistenceNoSpaceException;
import com.kingdee.abi.datasource.exception.DataSourcePersistenceSizeLimitedException;
import com.kingdee.abi.filesystem.exception.QingFileStorageLimitException;
import com.kingdee.abi.schedule.model.ExecuteStateEnum;
import com.kingdee.abi.schedule.model.ScheduleMethodNameEnum;

import kd.bos.mservice.abi.schedule.executer.impl.SourceTableExtractDataScheduleExecutor;
import kd.bos.mservice.abishared.common.schedule.JobParamFactory;

class SourceTableExtractDataScheduleTest {

    /**
     * The job type string under which the executor registers its parameter creator.
     */
    private static final String JOB_TYPE = ScheduleMethodNameEnum.ABI_SOURCE_TABLE_EXTRACT_DATA.getScheduleMethodName();

    private static Map<String, Object> request() {
        // Wrapped in a `HashMap` so a test can remove a key before creating the job parameters.
        Map<String, Object> params = new HashMap<>(Map.of("pkId", "sc-1", "name", "sales", "tableId", "sc-t", "JobType", JOB_TYPE, "subjectId", "sc-s"));
        params.put("userId", "1001");
        return params;
    }

    @Test
    void theCreatorNeedsEveryRequiredKey() {
        // Registration must come before `getCreator` looks the job type up.
        SourceTableExtractDataScheduleExecutor.regist();
        Map<String, Object> params = request();
        params.remove("tableId");
        // Removing `tableId` alone must make creation fail with a `NullPointerException`.
        assertThrows(NullPointerException.class, () -> JobParamFactory.getCreator(JOB_TYPE).createJobParam(params));
    }

    @Test
    void storageExhaustionIsToldFromOtherFailures() {
        AbstractABIScheduleExecutor executor = new SourceTableExtractDataScheduleExecutor();
        // A storage exception one or two causes below the thrown exception counts as storage
        // exhaustion.
        assertEquals(ExecuteStateEnum.NOFILESTORAGE, executor.handleException(new RuntimeException(new DataSourcePersistenceSizeLimitedException("full"))));
        assertEquals(ExecuteStateEnum.NOFILESTORAGE, executor.handleException(new RuntimeException(new DataSourcePersistenceNoSpaceException("no space"))));
        assertEquals(ExecuteStateEnum.NOFILESTORAGE, executor.handleException(new RuntimeException(new IllegalStateException(new QingFileStorageLimitException("limit")))));
        // The same exception thrown directly, not as a cause, is expected to give `EXCEPTION`. So
        // the exception itself is not what is tested, only its causes.
        assertEquals(ExecuteStateEnum.EXCEPTION, executor.handleException(new DataSourcePersistenceNoSpaceException("top level")));
        assertEquals(ExecuteStateEnum.EXCEPTION, executor.handleException(new RuntimeException(new IllegalStateException("other"))));
    }
}
