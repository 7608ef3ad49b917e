/*
 * Exposes the ABI back end as plain Java entry points for scheduled jobs, permission checks,
 * message-bus actions, client shutdown, LLM callbacks and AI method calls. A static block runs
 * InitializeHelper.initializeOnStart once, when the class is first loaded and before any method
 * can run. Each method builds its service or domain object on the spot and hands it a user context
 * from getUserContext, so calls share no state beyond the DB executor and transaction singletons.
 * Only doScheduleExecute turns failures into response bytes; the other methods let exceptions
 * propagate to the caller.
 */
package kd.bos.mservice.abi;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.common.exception.AbstractIntegratedException;
import com.kingdee.abi.common.framework.manage.ClientManager;
import com.kingdee.abi.common.framework.server.heartbeat.service.AsyncClientHeartbeatCheckService;
import com.kingdee.abi.common.init.InitializeHelper;
import com.kingdee.abi.msgbus.MessageBusService;
import com.kingdee.abi.resource.ResourcesService;
import com.kingdee.abi.response.ResponseSuccessWrap;
import com.kingdee.abi.response.ResponseUtil;
import com.kingdee.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mservice.abi.ai.query.engine.aicc.CbiCallbackServiceImpl;
import kd.bos.mservice.abi.ai.service.util.AiServiceInvoker;
import kd.bos.mservice.abi.schedule.AbiScheduleTaskImpl;
import kd.bos.mservice.abishared.common.context.IntegratedUserContext;
import kd.bos.mservice.abishared.common.db.DBExecutorImpl;
import kd.bos.mservice.abishared.common.db.TransactionManagementImpl;
import kd.bos.mservice.abishared.common.schedule.domain.ScheduleDetailDomain;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * @description ABI 对外提供的 Java 服务接口
 */
public class ABIServiceImpl {

    static {
        // 在 ABIServiceImpl 类首次加载时执行初始化逻辑
        InitializeHelper.initializeOnStart();
    }

    /**
     * Builds a new IntegratedUserContext on each call, and every method below gets its context
     * here, so a subclass can override this one method to change the context for all of them.
     */
    protected UserContext getUserContext() {
        return new IntegratedUserContext();
    }

    /**
     * Runs the schedule task for taskId against the current RequestContext with the caller's
     * params. Success and failure both come back as bytes from ResponseUtil.output, so this method
     * does not throw a checked or runtime Exception.
     */
    public byte[] doScheduleExecute(String taskId, Map<String, Object> params) {
        try {
            LogUtil.info("ABIService doScheduleExecute taskId:" + taskId);

            AbiScheduleTaskImpl task = new AbiScheduleTaskImpl();
            task.setTaskId(taskId);
            task.execute(RequestContext.get(), params);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            // Any Exception from task setup or execution is serialized here instead of
            // propagating, so a failed run is reported through the returned bytes.
            return ResponseUtil.output(e);
        }
    }

    /**
     * Sets the user context and the shared DBExecutorImpl singleton on a fresh ResourcesService
     * before the check runs, and returns the permission result bytes that service produces.
     */
    public byte[] checkResourcePermission(String resourceId) {
        ResourcesService resourcesService = new ResourcesService();
        UserContext userContext = getUserContext();
        IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
        resourcesService.setUserContext(userContext);
        resourcesService.setDBExecutor(dbExecutor);

        return resourcesService.checkResourcePermission(resourceId);
    }

    /**
     * The varargs params are passed through to MessageBusService as they are, together with the
     * target node IDs and the filter type.
     */
    public void sendFilterAction(List<String> nodeIds, String filterType, Object... params) {
        MessageBusService msgBusService = new MessageBusService();
        msgBusService.setUserContext(getUserContext());
        msgBusService.sendFilterAction(nodeIds, filterType, params);
    }

    public void sendRefreshAction(List<String> nodeIds) {
        MessageBusService msgBusService = new MessageBusService();
        msgBusService.setUserContext(getUserContext());
        msgBusService.sendRefreshAction(nodeIds);
    }

    /**
     * Builds a ScheduleDetailDomain from the DB executor, the transaction manager and the user
     * context; SQL and integrated exceptions from the delete reach the caller.
     */
    public void deleteScheduleRecordsOlderThanOneYear(String taskId, Map<String, Object> params)
            throws SQLException, AbstractIntegratedException {
        IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
        ITransactionManagement tx = TransactionManagementImpl.getInstance();
        ScheduleDetailDomain domain = new ScheduleDetailDomain(dbExecutor, tx, getUserContext());
        domain.deleteScheduleRecordsOlderThanOneYear();
    }

    /**
     * Starts the client heartbeat check for the current user context.
     */
    public void heartbeatCheck(String taskId, Map<String, Object> params) {
        AsyncClientHeartbeatCheckService.heartbeatCheck(getUserContext());
    }

    /**
     * Uses the same domain wiring as the one-year cleanup, but closes schedules that are still
     * marked as executing.
     */
    public void closeExecutingSchedule(String taskId, Map<String, Object> params)
            throws AbstractIntegratedException, SQLException {
        IDBExecutor dbExecutor = DBExecutorImpl.getInstance();
        ITransactionManagement tx = TransactionManagementImpl.getInstance();
        ScheduleDetailDomain domain = new ScheduleDetailDomain(dbExecutor, tx, getUserContext());
        domain.closeExecutingSchedule();
    }

    /**
     * CBI 回调入口，交由 CbiCallbackServiceImpl 处理。
     *
     * @param list 回调数据列表
     */
    public void llmCallback(List<Map<String, String>> list) {
        CbiCallbackServiceImpl cbiCallbackService = new CbiCallbackServiceImpl();
        cbiCallbackService.llmCallback(list);
    }

    /**
     * Marks each listed client ID as closed under the current user context.
     */
    public void closeClient(List<String> clientIDs) {
        UserContext userContext = getUserContext();
        ClientManager.setClientClosed(userContext, clientIDs);
    }

    /**
     * 通用 AI 服务调用统一入口。
     *
     * <p>按 methodName 路由到具体执行逻辑，参数直接透传。</p>
     */
    public CustomApiResult<?> invokeAiService(String methodName, Object... args) {
        return AiServiceInvoker.invoke(methodName, args);
    }

}
