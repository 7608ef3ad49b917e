// Stand-in for the BI engine's SessionUtil: the global session store, kept in this process's memory.
package com.kingdee.abi.common.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class SessionUtil {

    private static final IGlobalSession GLOBAL = new MemorySession();

    private SessionUtil() {
    }

    public static IGlobalSession getGlobalSessionImpl() {
        return GLOBAL;
    }

    private static final class MemorySession implements IGlobalSession {
        private final Map<String, String> values = new ConcurrentHashMap<>();
        private final Map<String, Long> expiries = new ConcurrentHashMap<>();

        private synchronized void purge(String key) {
            Long expiry = expiries.get(key);
            if (expiry != null && expiry < System.currentTimeMillis()) {
                values.remove(key);
                expiries.remove(key);
            }
        }

        @Override
        public synchronized long incrBy(String key, long delta) {
            purge(key);
            long value = Long.parseLong(values.getOrDefault(key, "0")) + delta;
            values.put(key, String.valueOf(value));
            return value;
        }

        @Override
        public synchronized void expireAfter(String key, long amount, TimeUnit unit) {
            expiries.put(key, System.currentTimeMillis() + unit.toMillis(amount));
        }

        @Override
        public synchronized String get(String key) {
            purge(key);
            return values.get(key);
        }

        @Override
        public synchronized void put(String key, String value) {
            values.put(key, value);
            expiries.remove(key);
        }

        @Override
        public synchronized boolean putIfAbsent(String key, String value) {
            purge(key);
            return values.putIfAbsent(key, value) == null;
        }

        @Override
        public synchronized void remove(String key) {
            values.remove(key);
            expiries.remove(key);
        }
    }
}
