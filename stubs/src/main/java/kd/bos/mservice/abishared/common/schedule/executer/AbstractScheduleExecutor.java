// Stand-in for the shared module's schedule executor base: runs one schedule behind the licence
// check, classifies a failure, and records the end state in t_abi_schedule_execute.
package kd.bos.mservice.abishared.common.schedule.executer;

import java.sql.SQLException;
import java.util.Map;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.common.exception.AbstractException;
import com.kingdee.abi.common.strategy.license.LicenseCheckResult;
import com.kingdee.abi.schedule.model.ExecuteStateEnum;

import kd.bos.mservice.abishared.common.schedule.model.SchedulePO;

public abstract class AbstractScheduleExecutor {

    protected UserContext userContext;
    protected IDBExecutor dbExecutor;
    protected ITransactionManagement tx;
    protected String executeId;

    public void init(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx, String executeId) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
        this.executeId = executeId;
    }

    /** The state of the run; null for success. */
    public abstract ExecuteStateEnum execute(SchedulePO schedulePO, Map<String, Object> jobParam) throws AbstractException, SQLException;

    public abstract LicenseCheckResult checkLicense(String sourceId, long currUserId);

    public ExecuteStateEnum handleException(Exception e) {
        return ExecuteStateEnum.EXCEPTION;
    }

    public ExecuteStateEnum run(SchedulePO schedulePO, Map<String, Object> jobParam) throws SQLException {
        ExecuteStateEnum state;
        String message = null;
        LicenseCheckResult licence = checkLicense(schedulePO.getSourceID(), Long.parseLong(userContext.getUserId()));
        if (!licence.isHasLicense()) {
            state = ExecuteStateEnum.NOLICENSE;
            message = licence.getMessage();
        } else {
            try {
                state = execute(schedulePO, jobParam);
                state = state == null ? ExecuteStateEnum.SUCCESS : state;
            } catch (Exception e) {
                state = handleException(e);
                message = e.getMessage();
            }
        }
        dbExecutor.execute("INSERT INTO t_abi_schedule_execute (fid, fscheduleid, fstate, fmessage) VALUES (?, ?, ?, ?)",
                new Object[]{executeId, schedulePO.getId(), state.name(), message});
        return state;
    }
}
