/*
 * Shared base for query chat services: a thread pool on which flows run, and a helper that fills
 * the flow's common inputs from the current request context.
 */
package kd.bos.mservice.abi.ai.query.service;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.mservice.abi.ai.chat.model.AiChatMessageVO;

/**
 * 查询问答的公共部分：执行 flow 的线程池与公共输入参数。
 */
public abstract class AbstractQueryChatService {

    /**
     * A cached pool creates threads as needed with no upper bound and reuses idle ones; daemon
     * threads don't keep the JVM alive.
     */
    protected static final ExecutorService queryFlowThreadPool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "abi-query-flow");
        thread.setDaemon(true);
        return thread;
    });

    /** 公共输入：用户、租户、会话与当天日期 */
    protected void setCommonParams(AiChatMessageVO aiChatMessageVo, JSONObject inputs, String query) {
        RequestContext rc = RequestContext.get();
        // The user id is turned into text, so the inputs hold a string.
        inputs.put("userId", String.valueOf(rc.getCurrUserId()));
        inputs.put("userName", rc.getUserName());
        inputs.put("tenantId", rc.getTenantId());
        inputs.put("sessionId", aiChatMessageVo.getSessionId());
        // ISO-8601 year-month-day text in the JVM's default time zone.
        inputs.put("currentDate", LocalDate.now().toString());
        inputs.put("query", query);
    }
}
