/*
 * Pairs asynchronous model callbacks with the requests waiting for them through a shared map keyed
 * by requestId. A request calls await before sending, llmCallback hands each callback to its
 * receiver, and cancel drops a waiter that gave up.
 */
package kd.bos.mservice.abi.ai.query.engine.aicc;

import com.kingdee.abi.util.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * 平台大模型的异步回调入口：每条回调按其 requestId 交给等待该结果的请求；
 * 没有请求在等的回调只记日志。
 */
public class CbiCallbackServiceImpl {

    /**
     * Concurrent because callbacks arrive on threads other than the waiting ones; a second await
     * with the same id replaces the first receiver.
     */
    private static final Map<String, Consumer<Map<String, String>>> WAITING = new ConcurrentHashMap<>();

    /** 登记一个等待 requestId 回调结果的请求。 */
    public static void await(String requestId, Consumer<Map<String, String>> receiver) {
        WAITING.put(requestId, receiver);
    }

    /** 请求不再等待（已收到回调、超时或失败）。 */
    public static void cancel(String requestId) {
        WAITING.remove(requestId);
    }

    public void llmCallback(List<Map<String, String>> list) {
        for (Map<String, String> callback : list) {
            // Removing before delivering makes each receiver fire at most once, and a repeated
            // callback is only logged; a missing requestId becomes the text "null".
            Consumer<Map<String, String>> receiver = WAITING.remove(String.valueOf(callback.get("requestId")));
            if (receiver == null) {
                LogUtil.warn("llmCallback: no request waits for " + callback.get("requestId"));
            } else {
                receiver.accept(callback);
            }
        }
    }
}
