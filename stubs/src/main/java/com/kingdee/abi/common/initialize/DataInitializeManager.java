// Stand-in for the BI engine's DataInitializeManager: the registry of data initializers.
package com.kingdee.abi.common.initialize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DataInitializeManager {

    private static final List<IDataInitializer> INITIALIZERS = new CopyOnWriteArrayList<>();

    private DataInitializeManager() {
    }

    public static void registerDataInitializer(IDataInitializer initializer) {
        INITIALIZERS.add(initializer);
    }

    public static List<IDataInitializer> getDataInitializers() {
        return INITIALIZERS;
    }
}
