// Stand-in for the BI engine's global (cross-node) session store: string values with a time to live.
package com.kingdee.abi.common.session;

import java.util.concurrent.TimeUnit;

public interface IGlobalSession {

    long incrBy(String key, long delta);

    void expireAfter(String key, long amount, TimeUnit unit);

    String get(String key);

    void put(String key, String value);

    /** Stores the value only when the key holds none; true when it was stored. */
    boolean putIfAbsent(String key, String value);

    void remove(String key);
}
