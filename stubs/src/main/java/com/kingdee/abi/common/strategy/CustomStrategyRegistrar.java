// Stand-in for the BI engine's CustomStrategyRegistrar: the registry of host strategies, one per
// id; a strategy is looked up by the interface whose name is its id.
package com.kingdee.abi.common.strategy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CustomStrategyRegistrar {

    private static final Map<String, ICustomStrategy> STRATEGIES = new ConcurrentHashMap<>();

    private CustomStrategyRegistrar() {
    }

    public static void register(ICustomStrategy strategy) {
        STRATEGIES.put(strategy.getId(), strategy);
    }

    /** The strategy registered for this interface, or null when none is. */
    public static <T> T getStrategy(Class<T> type) {
        return type.cast(STRATEGIES.get(type.getName()));
    }
}
