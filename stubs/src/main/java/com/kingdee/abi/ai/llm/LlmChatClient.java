// Stand-in for the BI engine's LLM client: the model configured for the embedded OpenCode server
// (system property abi.opencode.model), asked through the platform's in-process model.
package com.kingdee.abi.ai.llm;

import kd.ai.aicc.AiccLLMServiceHelper;

public class LlmChatClient {

    private final String model;

    private LlmChatClient(String model) {
        this.model = model;
    }

    public static LlmChatClient fromOpenCodeEmbeddedConfig() {
        return new LlmChatClient(System.getProperty("abi.opencode.model", "opencode-embedded"));
    }

    public String ping() {
        return AiccLLMServiceHelper.chat("", model, 256, "ping");
    }
}
