// Stand-in for the flow engine's node types (the data.type of a workflow node).
package com.kingdee.abi.ai.flowengine.nodes;

public enum NodeType {
    LLM("llm");

    private final String type;

    NodeType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
