// Stand-in for the flow engine's NodeTypeClassesMapping: the node class run for a type and version.
package com.kingdee.abi.ai.flowengine.nodes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NodeTypeClassesMapping {

    private static final Map<NodeType, Map<String, Class<? extends LLMNode>>> MAPPING = new ConcurrentHashMap<>();

    private NodeTypeClassesMapping() {
    }

    public static void updateVersionMap(NodeType type, Class<? extends LLMNode> nodeClass, String version) {
        MAPPING.computeIfAbsent(type, key -> new ConcurrentHashMap<>()).put(version, nodeClass);
    }

    public static Class<? extends LLMNode> get(NodeType type, String version) {
        return MAPPING.getOrDefault(type, Map.of()).get(version);
    }
}
