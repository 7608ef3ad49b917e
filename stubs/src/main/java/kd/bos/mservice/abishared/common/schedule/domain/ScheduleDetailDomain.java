// Stand-in for the shared module's schedule records domain: the upkeep of t_abi_schedule_execute.
package kd.bos.mservice.abishared.common.schedule.domain;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.schedule.model.ExecuteStateEnum;

public class ScheduleDetailDomain {

    private final IDBExecutor dbExecutor;

    public ScheduleDetailDomain(IDBExecutor dbExecutor, ITransactionManagement tx, UserContext userContext) {
        this.dbExecutor = dbExecutor;
    }

    /** Deletes the records of runs that started more than a year ago. */
    public void deleteScheduleRecordsOlderThanOneYear() throws SQLException {
        dbExecutor.execute("DELETE FROM t_abi_schedule_execute WHERE fstarttime < ?",
                new Object[]{Timestamp.valueOf(LocalDateTime.now().minusYears(1))});
    }

    /** Closes the records of runs left executing, as failed. */
    public void closeExecutingSchedule() throws SQLException {
        dbExecutor.execute("UPDATE t_abi_schedule_execute SET fstate = ? WHERE fstate = ?",
                new Object[]{ExecuteStateEnum.EXCEPTION.name(), ExecuteStateEnum.EXECUTING.name()});
    }
}
