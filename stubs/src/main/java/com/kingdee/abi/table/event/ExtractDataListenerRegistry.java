// Stand-in for the BI engine's ExtractDataListenerRegistry: the listeners in registration order.
package com.kingdee.abi.table.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExtractDataListenerRegistry {

    private static final List<IExtractDataListener> LISTENERS = new CopyOnWriteArrayList<>();

    private ExtractDataListenerRegistry() {
    }

    public static void register(IExtractDataListener listener) {
        LISTENERS.add(listener);
    }

    public static List<IExtractDataListener> getListeners() {
        return LISTENERS;
    }
}
