// Stand-in for the BI engine's MapUtils.
package com.kingdee.abi.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * collectionToMap keeps input order; a repeated key keeps the last value.
 */
public final class MapUtils {

    private MapUtils() {
    }

    public interface IMapKeySelector<T> {
        String getKey(T value);
    }

    public static <T> Map<String, T> collectionToMap(Collection<T> values, IMapKeySelector<T> selector) {
        Map<String, T> map = new LinkedHashMap<>();
        for (T value : values) {
            map.put(selector.getKey(value), value);
        }
        return map;
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}
