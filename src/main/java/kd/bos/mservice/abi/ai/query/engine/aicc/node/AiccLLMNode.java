package kd.bos.mservice.abi.ai.query.engine.aicc.node;

import com.kingdee.abi.ai.flowengine.api.LLMConfig;
import com.kingdee.abi.ai.flowengine.api.RequestContext;
import com.kingdee.abi.ai.flowengine.nodes.LLMNode;

import java.util.function.Consumer;

import kd.ai.aicc.AiccLLMServiceHelper;

/**
 * flow 的 LLM 节点（版本 1）：使用平台内置（AICC）模型。flow 在线程池上运行，
 * 调用模型前先恢复调用方放在 extraData["bos.RequestContext"] 的请求上下文。
 */
public class AiccLLMNode extends LLMNode {

    @Override
    protected String chat(RequestContext context, LLMConfig config, String prompt, Consumer<String> onChunk) {
        kd.bos.context.RequestContext caller = (kd.bos.context.RequestContext) context.getExtraData().get("bos.RequestContext");
        kd.bos.context.RequestContext previous = kd.bos.context.RequestContext.get();
        if (caller != null) {
            kd.bos.context.RequestContext.set(caller);
        }
        try {
            return AiccLLMServiceHelper.chat(config.getNumber(), config.getModel(), config.getMaxToken(), prompt, onChunk);
        } finally {
            kd.bos.context.RequestContext.set(previous);
        }
    }
}
