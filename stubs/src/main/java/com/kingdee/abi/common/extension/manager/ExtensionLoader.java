// Stand-in for the BI engine's extension loader: one registry per extension interface. A class is
// registered under a key path such as {"QING_ENTITY_DATA_EXTRACT"} or {"...", "entityNumber"};
// getExtensions(keys) makes a new instance of each class whose path is a prefix of the keys.
package com.kingdee.abi.common.extension.manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExtensionLoader<T> {

    private static final Map<Class<?>, ExtensionLoader<?>> LOADERS = new ConcurrentHashMap<>();

    private final List<Map.Entry<List<String>, Class<? extends T>>> registrations = new CopyOnWriteArrayList<>();

    private ExtensionLoader() {
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionLoader<T> getExtensionLoader(ExtensionConfig config) {
        return (ExtensionLoader<T>) LOADERS.computeIfAbsent(config.getType(), type -> new ExtensionLoader<>());
    }

    public void register(String[] keys, Class<? extends T> type) {
        for (Map.Entry<List<String>, Class<? extends T>> registration : registrations) {
            if (registration.getKey().equals(Arrays.asList(keys)) && registration.getValue() == type) {
                return;
            }
        }
        registrations.add(Map.entry(Arrays.asList(keys), type));
    }

    /** Whether a class is registered under exactly these keys. */
    public boolean hasExtension(String[] keys) {
        for (Map.Entry<List<String>, Class<? extends T>> registration : registrations) {
            if (registration.getKey().equals(Arrays.asList(keys))) {
                return true;
            }
        }
        return false;
    }

    public List<T> getExtensions(String[] keys) {
        List<T> extensions = new ArrayList<>();
        List<String> path = Arrays.asList(keys);
        for (Map.Entry<List<String>, Class<? extends T>> registration : registrations) {
            List<String> key = registration.getKey();
            if (key.size() <= path.size() && path.subList(0, key.size()).equals(key)) {
                try {
                    extensions.add(registration.getValue().getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create extension " + registration.getValue(), e);
                }
            }
        }
        return extensions;
    }
}
