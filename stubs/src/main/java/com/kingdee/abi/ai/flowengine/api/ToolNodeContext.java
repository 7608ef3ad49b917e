// Stand-in for the flow engine's ToolNodeContext: the sub-workflow a tool node runs.
package com.kingdee.abi.ai.flowengine.api;

public class ToolNodeContext {

    private final String providerId;
    private final long toolId;
    private final String content;

    public ToolNodeContext(String providerId, long toolId, String content) {
        this.providerId = providerId;
        this.toolId = toolId;
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
