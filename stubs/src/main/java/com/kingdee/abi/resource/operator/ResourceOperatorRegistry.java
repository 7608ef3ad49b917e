// Stand-in for the BI engine's ResourceOperatorRegistry: a resource type bound to its content operator.
package com.kingdee.abi.resource.operator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.kingdee.abi.resource.model.ResourceType;

public final class ResourceOperatorRegistry {

    private static final Map<ResourceType, IResourceContentOperator> OPERATORS = new ConcurrentHashMap<>();

    private ResourceOperatorRegistry() {
    }

    public static void register(ResourceType type, IResourceContentOperator operator) {
        OPERATORS.put(type, operator);
    }

    public static IResourceContentOperator getOperator(ResourceType type) {
        return OPERATORS.get(type);
    }
}
