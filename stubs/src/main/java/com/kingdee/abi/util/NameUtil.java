// Stand-in for the BI engine's NameUtil: unique names by numbering repeats ("a", "a1", "a2").
package com.kingdee.abi.util;

import java.util.Map;

public final class NameUtil {

    private NameUtil() {
    }

    public static String getPureName(String name, Map<String, Integer> counters) {
        Integer count = counters.get(name);
        counters.put(name, count == null ? 1 : count + 1);
        return count == null ? name : name + count;
    }
}
