/*
 * Runs one streamed question-and-answer turn through a flow engine, using a preset main workflow.
 * chat loads the workflow and builds the inputs, system variables, model config map and per-node
 * tool contexts. It then runs the engine on queryFlowThreadPool and blocks until the response
 * arrives or a timeout expires. Streamed message events are written to the PrintWriter as success
 * messages and collected in the message's history; failures become an error message, and a finish
 * message is always written last. The static block registers the LLM node class before any flow
 * runs, and msgCount is state shared by every event handler this instance creates.
 */
package kd.bos.mservice.abi.ai.query.service;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.abi.ai.flowengine.api.FlowEngine;
import com.kingdee.abi.ai.flowengine.api.LLMConfig;
import com.kingdee.abi.ai.flowengine.api.Response;
import com.kingdee.abi.ai.flowengine.api.StreamMessageHandler;
import com.kingdee.abi.ai.flowengine.api.ToolNodeContext;
import com.kingdee.abi.ai.flowengine.event.MessageEvent;
import com.kingdee.abi.ai.flowengine.nodes.NodeType;
import com.kingdee.abi.ai.flowengine.nodes.NodeTypeClassesMapping;
import com.kingdee.abi.ai.flowengine.runtime.YamlParser;
import com.kingdee.abi.common.i18n.Messages;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.abi.ai.chat.model.AiChatMessageVO;
import kd.bos.mservice.abi.ai.query.engine.aicc.node.AiccLLMNode;
import kd.bos.mservice.abi.ai.query.model.AIMessageHelper;
import kd.bos.mservice.abi.ai.query.model.CBIErrorEnum;
import kd.bos.mservice.abi.ai.query.service.model.MainWorkflow;
import kd.bos.mservice.abi.ai.query.service.model.ToolConfig;

/**
 * 基于flow版本引擎实现的查询场景智能问答
 *
 */
public class FlowQueryChatService extends AbstractQueryChatService implements QueryChatService {
    private static final Log log = LogFactory.getLog(FlowQueryChatService.class);

    /**
     * Counts stream events received by this instance across all chat calls; it is never reset, so
     * the log sampling below depends on how many events came before.
     */
    private int msgCount = 0;

    static {
        // Runs once when the class loads, mapping NodeType.LLM version "1" to AiccLLMNode, so
        // flows run here use that node class for LLM steps.
        NodeTypeClassesMapping.updateVersionMap(NodeType.LLM, AiccLLMNode.class, "1");
    }

    @Override
    public Object newSession(AiChatMessageVO aiChatMessageVo) {
        Map<String, String> result = new HashMap<>(1);
        // A random UUID with its dashes removed, giving a 32-character hex id.
        result.put("sessionId", UUID.randomUUID().toString().replace("-", ""));
        return result;
    }

    @Override
    public void chat(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter) {
        String requestId = aiChatMessageVo.getRequestId();
        log.info("flow-query-chat-requestId:{}", requestId);

        try {
            // 获取预置main workflow
            MainWorkflow mainWorkflow = WorkflowConfig.getInstance().getMainWorkflow();
            // Both checks throw KDBizException, which the catch below turns into an error message
            // followed by the finish message.
            if (mainWorkflow == null) {
                log.error("flow-query-chat-mainWorkflow is null");
                throw new KDBizException(Messages.getMLS("flowQueryWorkflowNotLoaded", "预置workflow未加载！", Messages.ProjectName.MSERVICE_ABI));
            }
            String workflowId = mainWorkflow.getId();
            String flowContent = mainWorkflow.getContent();
            if (flowContent == null || flowContent.isEmpty()) {
                log.error("flow-query-chat-flowContent is empty for workflowId:{}", workflowId);
                throw new KDBizException(Messages.getMLS("flowQueryWorkflowContentEmpty", "workflow内容为空！", Messages.ProjectName.MSERVICE_ABI));
            }

            // 拼装输入参数
            JSONObject inputs = buildInputs(aiChatMessageVo);
            // inputs already carries requestId and query; setCommonParams receives the same
            // content as the query text.
            setCommonParams(aiChatMessageVo, inputs, aiChatMessageVo.getContent());

            FlowEngine flowEngine = new FlowEngine();
            RequestContext bosRequestContext = RequestContext.get();
            Map<String, Object> extraData = new HashMap<>(2);
            // Execution runs on queryFlowThreadPool, so the caller's RequestContext is captured
            // here on the calling thread and handed over in extraData.
            extraData.put("bos.RequestContext", bosRequestContext);
            extraData.put("requestId", requestId);

            // 获取模型配置，AICC内置模型
            Map<String, LLMConfig> llmConfigMap = buildLlmConfigMap();

            // 根据main workflow构建工具节点上下文
            Map<String, ToolNodeContext> workflowToolContents = buildToolContents(mainWorkflow);

            // 设置系统变量
            String conversationId = aiChatMessageVo.getSessionId() != null ? aiChatMessageVo.getSessionId() : UUID.randomUUID().toString();
            JSONObject systemVariables = new JSONObject();
            systemVariables.put("query", aiChatMessageVo.getContent());
            systemVariables.put("conversation_id", conversationId);
            systemVariables.put("user", RequestContext.get().getUserName());
            // Asks the flow to stream, so results arrive through the handler below as well as in
            // the final Response.
            systemVariables.put("response_mode", "streaming");

            com.kingdee.abi.ai.flowengine.api.RequestContext context = com.kingdee.abi.ai.flowengine.api.RequestContext.builder()
                    .flowId(workflowId)
                    .flowContent(flowContent)
                    .inputs(inputs)
                    .systemVariables(systemVariables)
                    .extraData(extraData)
                    .conversationId(conversationId)
                    .query(aiChatMessageVo.getContent())
                    .addLlmConfigMap(llmConfigMap)
                    .addToolWorkflowContent(workflowToolContents)
                    .build();

            // History must be non-null before execute, because the handler appends every streamed
            // chunk to it.
            if (aiChatMessageVo.getHistory() == null) {
                aiChatMessageVo.setHistory(new StringBuilder());
            }

            log.info("execute-flowQueryChatService:{}", requestId);
            // The handler is called from the engine's thread while this thread waits in future.get
            // below.
            CompletableFuture<Response> future = flowEngine.execute(context, new StreamMessageHandler() {
                @Override
                public void onMessageEvent(MessageEvent messageEvent) {
                    String msg = messageEvent.toJsonString();
                    // Each event is serialized and parsed again to read eventType and content;
                    // only events whose eventType equals "MessageEvent", ignoring case, are
                    // forwarded.
                    JSONObject jsonObject = JSONObject.parseObject(msg);
                    if ("MessageEvent".equalsIgnoreCase(jsonObject.getString("eventType"))) {
                        String content = jsonObject.getString("content");
                        // The VO's content is overwritten with each chunk before the message is
                        // built, so after streaming it holds only the last chunk while history
                        // holds all of them joined.
                        aiChatMessageVo.setContent(content);
                        AIMessageHelper.writeData(AIMessageHelper.buildSuccessMsg(aiChatMessageVo), printWriter);
                        aiChatMessageVo.getHistory().append(content);
                    }
                    // 每20条消息抽样记录一次日志
                    if (msgCount++ % 20 == 1) {
                        log.info("onMessageEvent:" + msg);
                    }
                }

                @Override
                public void onFinished(Response response) {
                    log.info("onFinished:" + response.toString());
                }
            }, this.queryFlowThreadPool);

            // Wait limit in milliseconds, 180000 (three minutes) unless the system property sets
            // it. A timeout throws TimeoutException and a non-numeric value throws
            // NumberFormatException; the catch below handles both.
            String timeout = System.getProperty("abi_sse_service_timeout", "180000");
            Response response = future.get(Long.parseLong(timeout), TimeUnit.MILLISECONDS);
            // A response that completes but is unsuccessful is reported with the engine's error
            // message as content; the finally block still sends the finish message after it.
            if(!response.isSuccess()) {
                log.error("FlowQueryChatService-error:{}", response.getErrorMessage());
                aiChatMessageVo.setContent(response.getErrorMessage());
                aiChatMessageVo.setError(true);
                AIMessageHelper.writeData(AIMessageHelper.buildErrorMsg(CBIErrorEnum.SERVICE_COMMON_ERROR, aiChatMessageVo), printWriter);
            }

        } catch (Exception e) {
            log.error("flow-query-chat-error-requestId:{}：{}", aiChatMessageVo.getRequestId(), e);
            aiChatMessageVo.setContent(e.getMessage());
            aiChatMessageVo.setError(true);
            AIMessageHelper.writeData(AIMessageHelper.buildErrorMsg(CBIErrorEnum.SERVICE_COMMON_ERROR, aiChatMessageVo), printWriter);
        } finally {
            // Runs on every path, so the client always receives a finish message, after any error
            // message.
            AIMessageHelper.writeData(AIMessageHelper.buildFinishMsg(aiChatMessageVo), printWriter);
        }
    }

    @Override
    public void chatStop(AiChatMessageVO aiChatMessageVO) {

    }

    /**
     * 构建模型列表，使用AICC内置模型
     *
     * @return 模型配置Map
     */
    private Map<String, LLMConfig> buildLlmConfigMap() {
        // The map holds a single entry under "defaultAiccLLMConfig", built from system properties
        // that are read on every call.
        Map<String, LLMConfig> llmConfigMap = new HashMap<>();

        // The timeout defaults to 30000 and max tokens to 4096; a non-numeric property value
        // throws NumberFormatException, which reaches chat's catch.
        String defaultModelTimeout = System.getProperty("abi_aicc_llm_default_model_timeout", "30000"); // 超时时间默认30秒
        String defaultNumber = System.getProperty("abi_aicc_llm_default_number", ""); // 内置模型全局配置KEY
        String defaultModel = System.getProperty("abi_aicc_llm_default_model", ""); // 内置模型KEY
        String maxToken = System.getProperty("abi_aicc_llm_default_model_maxtoken", "4096"); // 内置模型MaxToken
        LLMConfig defaultLlmConfig = new LLMConfig(defaultNumber,
                defaultModel,
                Long.parseLong(defaultModelTimeout));
        defaultLlmConfig.setMaxToken(Integer.parseInt(maxToken));

        llmConfigMap.put("defaultAiccLLMConfig", defaultLlmConfig);

        return llmConfigMap;
    }

    /**
     * 根据main workflow内容构建工具上下文映射
     * key = NodeID，value = ToolNodeContext(providerId, toolId, content)
     *
     * @param mainWorkflow 预置main workflow
     * @return 工具节点上下文映射
     */
    private Map<String, ToolNodeContext> buildToolContents(MainWorkflow mainWorkflow) {
        // Never returns null: missing tools or content give an empty map, and parse failures give
        // whatever was collected.
        Map<String, ToolNodeContext> result = new HashMap<>();

        if (mainWorkflow.getTools() == null || mainWorkflow.getContent() == null) {
            return result;
        }

        // 构建 tool code → ToolConfig 映射
        Map<String, ToolConfig> toolByCode = new HashMap<>();
        // Tools lacking a code or content are skipped; a duplicated code keeps the last tool in
        // list order.
        for (ToolConfig tool : mainWorkflow.getTools()) {
            if (tool.getCode() != null && tool.getContent() != null) {
                toolByCode.put(tool.getCode(), tool);
            }
        }

        // 解析 main workflow YAML，遍历 tool 类型节点
        try {
            // Walks workflow.graph.nodes in the parsed YAML; a missing level returns the map still
            // empty.
            Map<String, Object> yamlMap = YamlParser.parseYaml(mainWorkflow.getContent());
            Map<String, Object> workflow = (Map<String, Object>) yamlMap.get("workflow");
            if (workflow == null) return result;

            Map<String, Object> graph = (Map<String, Object>) workflow.get("graph");
            if (graph == null) return result;

            List<Map<String, Object>> nodes = (List<Map<String, Object>>) graph.get("nodes");
            if (nodes == null) return result;

            for (Map<String, Object> node : nodes) {
                Map<String, Object> data = (Map<String, Object>) node.get("data");
                if (data == null) continue;

                // 只处理 tool 类型节点
                if (!"tool".equals(data.get("type"))) continue;

                // String.valueOf turns a missing id into the key "null".
                String nodeId = String.valueOf(node.get("id"));

                // tool_name 用来查找 ToolConfig
                String toolName = (String) data.get("tool_name");
                // provider_id 是 provider 标识
                String providerId = (String) data.get("provider_id");

                if (toolName == null) continue;

                // 根据 tool_name == ToolConfig.code 找到工具定义
                ToolConfig tool = toolByCode.get(toolName);
                // A tool node whose tool_name matches no ToolConfig code is logged and left out,
                // so it gets no context.
                if (tool == null) {
                    log.warn("buildToolContents - ToolConfig not found for tool_name={}, nodeId={}", toolName, nodeId);
                    continue;
                }

                // The node's provider_id wins, and without it the tool's id is used as the
                // provider. For example, a node with no provider_id matched to a tool with id "12"
                // maps to a context with provider "12" and tool id 12. A non-numeric tool id
                // throws and ends the loop with only the nodes mapped so far.
                ToolNodeContext context = new ToolNodeContext(
                        providerId != null ? providerId : tool.getId(),
                        Long.parseLong(tool.getId()),
                        tool.getContent()
                );
                // Duplicate node ids keep the later node's context.
                result.put(nodeId, context);
            }
        } catch (Exception e) {
            // Parse or cast failures are only logged; chat carries on with the partial map.
            log.error("buildToolContents - failed to parse main workflow YAML", e);
        }

        return result;
    }

    private JSONObject buildInputs(AiChatMessageVO aiChatMessageVo) {
        JSONObject inputs = new JSONObject();
        if (aiChatMessageVo.getExtend() != null) {
            // Extend entries are copied first, so the requestId and query put next replace any
            // same-named keys from extend.
            inputs.putAll(aiChatMessageVo.getExtend());
        }
        inputs.put("requestId", aiChatMessageVo.getRequestId());
        inputs.put("query", aiChatMessageVo.getContent());
        return inputs;
    }
}
