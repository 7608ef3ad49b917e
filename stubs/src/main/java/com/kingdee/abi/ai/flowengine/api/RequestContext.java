// Stand-in for the flow engine's RequestContext: what one flow run is given, built by its builder.
package com.kingdee.abi.ai.flowengine.api;

import java.util.HashMap;
import java.util.Map;

public class RequestContext {

    private String flowId;
    private String flowContent;
    private Map<String, Object> inputs = new HashMap<>();
    private Map<String, Object> systemVariables = new HashMap<>();
    private Map<String, Object> extraData = new HashMap<>();
    private String conversationId;
    private String query;
    private final Map<String, LLMConfig> llmConfigMap = new HashMap<>();
    private final Map<String, ToolNodeContext> toolWorkflowContent = new HashMap<>();

    public static Builder builder() {
        return new Builder();
    }

    public String getFlowContent() {
        return flowContent;
    }

    public Map<String, Object> getInputs() {
        return inputs;
    }

    public Map<String, Object> getSystemVariables() {
        return systemVariables;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public Map<String, LLMConfig> getLlmConfigMap() {
        return llmConfigMap;
    }

    public Map<String, ToolNodeContext> getToolWorkflowContent() {
        return toolWorkflowContent;
    }

    public static class Builder {
        private final RequestContext context = new RequestContext();

        public Builder flowId(String flowId) {
            context.flowId = flowId;
            return this;
        }

        public Builder flowContent(String flowContent) {
            context.flowContent = flowContent;
            return this;
        }

        public Builder inputs(Map<String, Object> inputs) {
            context.inputs = inputs;
            return this;
        }

        public Builder systemVariables(Map<String, Object> systemVariables) {
            context.systemVariables = systemVariables;
            return this;
        }

        public Builder extraData(Map<String, Object> extraData) {
            context.extraData = extraData;
            return this;
        }

        public Builder conversationId(String conversationId) {
            context.conversationId = conversationId;
            return this;
        }

        public Builder query(String query) {
            context.query = query;
            return this;
        }

        public Builder addLlmConfigMap(Map<String, LLMConfig> configs) {
            context.llmConfigMap.putAll(configs);
            return this;
        }

        public Builder addToolWorkflowContent(Map<String, ToolNodeContext> tools) {
            context.toolWorkflowContent.putAll(tools);
            return this;
        }

        public RequestContext build() {
            return context;
        }
    }
}
