// Stand-in for the BI engine's request-path registry: a path bound to the service class that
// answers it.
package com.kingdee.abi.common.framework.server.dependency;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceFactory {

    private static final Map<String, Class<?>> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    public static void regist(String path, Class<?> serviceClass) {
        SERVICES.put(path, serviceClass);
    }

    /** The class bound to the path, or null. */
    public static Class<?> getServiceClass(String path) {
        return SERVICES.get(path);
    }
}
