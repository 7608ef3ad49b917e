// Stand-in for the BI engine's trace span: a named span with attributes, logged when closed.
package com.kingdee.abi.common.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class TraceSpan {

    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, String> attributes = new LinkedHashMap<>();

    TraceSpan(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void addClassMethodAttribute(String classMethod) {
        attributes.put("classMethod", classMethod);
    }

    public void addAttribute(String key, String value) {
        attributes.put(key, value);
    }

    long getStart() {
        return start;
    }
}
