// Stand-in for the BI engine's data trace: finds, in the session's messages (kept by the OpenCode
// server), the tool call whose output holds the target text, else the message that holds it; the
// answer is cached per session and target until a forced refresh.
package com.kingdee.abi.ai.trace.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.abi.ai.harness.oc.OpenCodeClientFactory;
import com.kingdee.abi.ai.trace.model.DataTraceInfo;
import com.kingdee.abi.common.dao.IDBExecutor;

public class DataTraceDomain {

    private static final Map<String, DataTraceInfo> CACHE = new ConcurrentHashMap<>();

    public DataTraceDomain(IDBExecutor dbExecutor) {
    }

    public DataTraceInfo trace(String sessionId, String context, String target, boolean forceRefresh) {
        if (target == null || target.isEmpty()) {
            throw new IllegalArgumentException("target is required");
        }
        String key = sessionId + "\n" + target;
        if (!forceRefresh && CACHE.containsKey(key)) {
            return CACHE.get(key);
        }
        DataTraceInfo found = new DataTraceInfo(sessionId, target, "none", null, context);
        for (JSONObject message : OpenCodeClientFactory.getClient().session().messages(sessionId)) {
            for (Object item : message.getJSONArray("parts")) {
                JSONObject part = (JSONObject) item;
                JSONObject state = part.getJSONObject("state");
                if ("tool".equals(part.getString("type")) && state != null && String.valueOf(state.get("output")).contains(target)) {
                    found = new DataTraceInfo(sessionId, target, "tool", part.getString("tool"), String.valueOf(state.get("input")));
                } else if ("none".equals(found.getTraceType()) && String.valueOf(part.get("text")).contains(target)) {
                    found = new DataTraceInfo(sessionId, target, "message", message.getJSONObject("info").getString("id"), part.getString("text"));
                }
            }
        }
        CACHE.put(key, found);
        return found;
    }
}
