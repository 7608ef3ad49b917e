// Stand-in for the host platform's SSE service registry: a service name bound to its class and app.
// look-up by name loads the named class first, so a service that registers itself in a static
// block (as a request naming its class would make it) is found.
package kd.ai.httpsse.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceInfoRepo {

    private static final ServiceInfoRepo CURRENT = new ServiceInfoRepo();

    private final Map<String, Class<?>> services = new ConcurrentHashMap<>();

    private ServiceInfoRepo() {
    }

    public static ServiceInfoRepo current() {
        return CURRENT;
    }

    public boolean exists(String name) {
        return services.containsKey(name);
    }

    public void register(String name, Class<?> serviceClass, String app) {
        if (!SSEService.class.isAssignableFrom(serviceClass)) {
            throw new IllegalArgumentException("not an SSE service: " + serviceClass.getName());
        }
        services.put(name, serviceClass);
    }

    /** The service registered under the name, a new instance for each stream; null when none. */
    public SSEService lookup(String name) {
        if (!services.containsKey(name)) {
            try {
                Class.forName(name, true, ServiceInfoRepo.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        Class<?> type = services.get(name);
        try {
            return type == null ? null : (SSEService) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create SSE service " + name, e);
        }
    }
}
