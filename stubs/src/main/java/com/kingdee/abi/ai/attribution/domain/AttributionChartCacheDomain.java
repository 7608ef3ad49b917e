// Stand-in for the BI engine's attribution chart cache: kept in memory per session for 30 minutes.
package com.kingdee.abi.ai.attribution.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.kingdee.abi.ai.attribution.model.ChartCacheEntry;

public class AttributionChartCacheDomain {

    private static final long TTL_MILLIS = 30 * 60 * 1000L;
    private static final Map<String, ChartCacheEntry> CACHE = new ConcurrentHashMap<>();

    public void put(ChartCacheEntry entry) {
        entry.createdAt = System.currentTimeMillis();
        CACHE.put(entry.sessionId + "/" + entry.chartId, entry);
    }

    /** The session's chart, or null when there is none or it has expired. */
    public ChartCacheEntry get(String sessionId, String chartId) {
        ChartCacheEntry entry = CACHE.get(sessionId + "/" + chartId);
        if (entry != null && System.currentTimeMillis() - entry.createdAt > TTL_MILLIS) {
            CACHE.remove(sessionId + "/" + chartId);
            return null;
        }
        return entry;
    }
}
