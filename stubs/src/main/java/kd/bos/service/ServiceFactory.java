// Stand-in for the host platform's service registry: a name bound to a class, made once on first use.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceFactory {

    private static final Map<String, String> CLASS_NAMES = new ConcurrentHashMap<>();
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    public static void putService(String name, String className) {
        CLASS_NAMES.put(name, className);
        SERVICES.remove(name);
    }

    /** The service bound to the name, or null when none is. */
    public static Object getService(String name) {
        String className = CLASS_NAMES.get(name);
        if (className == null) {
            return null;
        }
        return SERVICES.computeIfAbsent(name, key -> {
            try {
                return Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + name, e);
            }
        });
    }
}
