/*
 * Makes a flow LLM call through the platform model service and turns its asynchronous callback
 * into a blocking result, running under the caller's request context.
 */
package kd.bos.mservice.abi.ai.query.engine.aicc.node;

import com.kingdee.abi.ai.flowengine.api.LLMConfig;
import com.kingdee.abi.ai.flowengine.api.RequestContext;
import com.kingdee.abi.ai.flowengine.nodes.LLMNode;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kd.ai.aicc.AiccLLMServiceHelper;
import kd.bos.mservice.abi.ai.query.engine.aicc.CbiCallbackServiceImpl;

/**
 * flow 的 LLM 节点（版本 1）：使用平台内置（AICC）模型。flow 在线程池上运行，
 * 调用模型前先恢复调用方放在 extraData["bos.RequestContext"] 的请求上下文。
 * 模型的回答经 ABIServiceImpl.llmCallback 按 extraData["requestId"] 送回，节点在 LLM 配置的超时内等待。
 */
public class AiccLLMNode extends LLMNode {

    @Override
    protected String chat(RequestContext context, LLMConfig config, String prompt, Consumer<String> onChunk) throws Exception {
        // Taken from extraData because the flow runs on a pool thread; when it is absent, the
        // thread's current context stays in place.
        kd.bos.context.RequestContext caller = (kd.bos.context.RequestContext) context.getExtraData().get("bos.RequestContext");
        kd.bos.context.RequestContext previous = kd.bos.context.RequestContext.get();
        if (caller != null) {
            kd.bos.context.RequestContext.set(caller);
        }
        String requestId = String.valueOf(context.getExtraData().get("requestId"));
        CompletableFuture<Map<String, String>> callback = new CompletableFuture<>();
        // Registered before asyncChat so that a callback arriving early is still held by the
        // future.
        CbiCallbackServiceImpl.await(requestId, callback::complete);
        try {
            AiccLLMServiceHelper.asyncChat(requestId, config.getNumber(), config.getModel(), config.getMaxToken(), prompt);
            // Waits at most config.getTimeout() milliseconds; on expiry get throws
            // TimeoutException out of chat; otherwise the answer is the callback's content entry.
            String answer = callback.get(config.getTimeout(), TimeUnit.MILLISECONDS).get("content");
            // The whole answer reaches onChunk as a single chunk.
            onChunk.accept(answer);
            return answer;
        } finally {
            // Always removes the waiter and restores the earlier context, whether the call
            // succeeded, timed out or failed.
            CbiCallbackServiceImpl.cancel(requestId);
            kd.bos.context.RequestContext.set(previous);
        }
    }
}
