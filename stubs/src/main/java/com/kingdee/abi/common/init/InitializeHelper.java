// Stand-in for the BI engine's InitializeHelper: runs, once, every AbstractInitializeService that a
// META-INF/services descriptor names, in initializationOrder.
package com.kingdee.abi.common.init;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

import com.kingdee.abi.common.extension.api.AbstractInitializeService;
import com.kingdee.abi.util.LogUtil;

public final class InitializeHelper {

    private static boolean initialized;

    private InitializeHelper() {
    }

    public static synchronized void initializeOnStart() {
        if (initialized) {
            return;
        }
        initialized = true;
        List<AbstractInitializeService> services = new ArrayList<>();
        ServiceLoader.load(AbstractInitializeService.class).forEach(services::add);
        services.sort(Comparator.comparingInt(AbstractInitializeService::initializationOrder));
        for (AbstractInitializeService service : services) {
            LogUtil.info("initialize " + service.getClass().getName());
            service.initialize();
        }
    }
}
