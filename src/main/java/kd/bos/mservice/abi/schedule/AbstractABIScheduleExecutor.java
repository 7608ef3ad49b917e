/*
 * Maps a failed scheduled run to an execution state, separating storage exhaustion from other
 * errors for every executor that extends this class.
 */
package kd.bos.mservice.abi.schedule;

import com.kingdee.abi.datasource.exception.DataSourcePersistenceNoSpaceException;
import com.kingdee.abi.datasource.exception.DataSourcePersistenceSizeLimitedException;
import com.kingdee.abi.filesystem.exception.QingFileStorageLimitException;
import com.kingdee.abi.schedule.model.ExecuteStateEnum;

import kd.bos.mservice.abishared.common.schedule.executer.AbstractScheduleExecutor;

public abstract class AbstractABIScheduleExecutor extends AbstractScheduleExecutor {

    public ExecuteStateEnum handleException(Exception e) {
        ExecuteStateEnum executeStateEnum = ExecuteStateEnum.EXCEPTION;
        Throwable cause = e.getCause();
        // Only one nesting level is checked for each type. A size-limit or no-space exception must
        // be the direct cause, and a file storage limit must be the cause's cause. Anything else,
        // including a top-level storage exception, stays EXCEPTION.
        if (cause != null && (cause instanceof DataSourcePersistenceSizeLimitedException || cause instanceof DataSourcePersistenceNoSpaceException || cause.getCause() instanceof QingFileStorageLimitException)) {
            executeStateEnum = ExecuteStateEnum.NOFILESTORAGE;
        }
        return executeStateEnum;
    }


}
