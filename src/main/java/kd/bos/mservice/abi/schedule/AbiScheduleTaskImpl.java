/*
 * Runs one schedule task. It builds the job parameters and an executor for the request's JobType,
 * binds the request context, initialises the executor and runs it for a schedule record built from
 * those parameters. Any state other than SUCCESS becomes an exception, so callers only ever
 * receive SUCCESS as a return value.
 */
package kd.bos.mservice.abi.schedule;

import com.kingdee.abi.schedule.model.AbstractJobParam;
import com.kingdee.abi.schedule.model.ExecuteStateEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.mservice.abishared.common.context.IntegratedUserContext;
import kd.bos.mservice.abishared.common.db.DBExecutorImpl;
import kd.bos.mservice.abishared.common.db.TransactionManagementImpl;
import kd.bos.mservice.abishared.common.schedule.JobParamFactory;
import kd.bos.mservice.abishared.common.schedule.executer.AbstractScheduleExecutor;
import kd.bos.mservice.abishared.common.schedule.executer.ScheduleExecuterFactory;
import kd.bos.mservice.abishared.common.schedule.model.SchedulePO;

/**
 * 平台调度任务的入口：按任务参数中的 JobType 找到共享模块注册的执行器，
 * 在其许可检查之后执行该任务对应的调度；未成功时抛出异常，由调用方包装。
 */
public class AbiScheduleTaskImpl {

    /**
     * Set through setTaskId before execute. It is the default pkId and appears in the failure
     * message.
     */
    private String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public ExecuteStateEnum execute(RequestContext requestContext, Map<String, Object> params) throws Exception {
        // Copies params so that adding pkId leaves the caller's map unchanged. A pkId already
        // present wins over taskId.
        Map<String, Object> request = new HashMap<>(params);
        request.putIfAbsent("pkId", taskId);
        // The same JobType key selects both the parameter creator and the executor, so both
        // factories must know it.
        String jobType = (String) request.get("JobType");
        AbstractJobParam jobParam = JobParamFactory.getCreator(jobType).createJobParam(request);
        AbstractScheduleExecutor executor = ScheduleExecuterFactory.newExecutor(jobType);
        // The context is bound before init and run, so the executor's setup and run both see this
        // request.
        RequestContext.set(requestContext);
        // Each run gets a new random UUID string as its last init argument.
        executor.init(new IntegratedUserContext(), DBExecutorImpl.getInstance(), TransactionManagementImpl.getInstance(),
                UUID.randomUUID().toString());
        // The schedule record carries only the job's pkId and source id.
        SchedulePO schedulePO = new SchedulePO();
        schedulePO.setId(jobParam.getPkId());
        schedulePO.setSourceID(jobParam.getSourceId());
        ExecuteStateEnum state = executor.run(schedulePO, jobParam.getScheduleParams());
        // The message names the task id and the returned state.
        if (state != ExecuteStateEnum.SUCCESS) {
            throw new IllegalStateException("schedule " + taskId + " ended " + state);
        }
        return state;
    }
}
