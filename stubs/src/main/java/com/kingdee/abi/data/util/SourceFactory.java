// Stand-in for the BI engine's source factory: the source class registered for each source key.
package com.kingdee.abi.data.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.kingdee.abi.data.model.designtime.AbstractSource;

public final class SourceFactory {

    private static final Map<String, Class<? extends AbstractSource>> SOURCES = new ConcurrentHashMap<>();

    private SourceFactory() {
    }

    public static void registBizMetaSource(String key, Class<? extends AbstractSource> type) {
        SOURCES.put(key, type);
    }

    public static Class<? extends AbstractSource> getSourceClass(String key) {
        return SOURCES.get(key);
    }

    /** The key a source class is registered under, or null. */
    public static String getKey(Class<?> type) {
        for (Map.Entry<String, Class<? extends AbstractSource>> entry : SOURCES.entrySet()) {
            if (entry.getValue() == type) {
                return entry.getKey();
            }
        }
        return null;
    }
}
