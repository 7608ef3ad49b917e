// Stand-in for the flow engine: runs a workflow's graph nodes in order on the given pool. An llm
// node runs the class mapped for its version and streams its answer as MessageEvents; start and
// answer nodes pass through; a tool node runs its sub-workflow from the context's tool contents.
package com.kingdee.abi.ai.flowengine.api;

import com.kingdee.abi.ai.flowengine.event.MessageEvent;
import com.kingdee.abi.ai.flowengine.nodes.LLMNode;
import com.kingdee.abi.ai.flowengine.nodes.NodeType;
import com.kingdee.abi.ai.flowengine.nodes.NodeTypeClassesMapping;
import com.kingdee.abi.ai.flowengine.runtime.YamlParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class FlowEngine {

    public CompletableFuture<Response> execute(RequestContext context, StreamMessageHandler handler, Executor executor) {
        return CompletableFuture.supplyAsync(() -> {
            Response response;
            try {
                Map<String, Object> outputs = new LinkedHashMap<>();
                runFlow(context, context.getFlowContent(), handler, outputs);
                response = new Response(true, null, outputs);
            } catch (Exception e) {
                response = new Response(false, e.getMessage() != null ? e.getMessage() : e.toString(), null);
            }
            handler.onFinished(response);
            return response;
        }, executor);
    }

    @SuppressWarnings("unchecked")
    private void runFlow(RequestContext context, String content, StreamMessageHandler handler,
            Map<String, Object> outputs) throws Exception {
        Map<String, Object> workflow = (Map<String, Object>) YamlParser.parseYaml(content).get("workflow");
        Map<String, Object> graph = (Map<String, Object>) workflow.get("graph");
        for (Map<String, Object> node : (List<Map<String, Object>>) graph.get("nodes")) {
            String nodeId = String.valueOf(node.get("id"));
            Map<String, Object> data = (Map<String, Object>) node.get("data");
            String type = String.valueOf(data.get("type"));
            if (NodeType.LLM.getType().equals(type)) {
                String version = String.valueOf(data.getOrDefault("version", "1"));
                Class<? extends LLMNode> nodeClass = NodeTypeClassesMapping.get(NodeType.LLM, version);
                if (nodeClass == null) {
                    throw new IllegalStateException("no node class for llm version " + version);
                }
                String text = nodeClass.getDeclaredConstructor().newInstance()
                        .run(context, data, chunk -> handler.onMessageEvent(new MessageEvent(nodeId, chunk)));
                outputs.put(nodeId + ".text", text);
            } else if ("tool".equals(type)) {
                ToolNodeContext tool = context.getToolWorkflowContent().get(nodeId);
                if (tool == null) {
                    throw new IllegalStateException("no tool content for node " + nodeId);
                }
                runFlow(context, tool.getContent(), handler, outputs);
            } else if (!"start".equals(type) && !"answer".equals(type) && !"end".equals(type)) {
                throw new IllegalStateException("unknown node type " + type);
            }
        }
    }
}
