// Stand-in for the BI engine's MethodInvokeUtil: the registry of annotation injectors.
package com.kingdee.abi.util;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One injector per annotation type; a later registration replaces it; unknown gives null.
 */
public final class MethodInvokeUtil {

    private static final Map<Class<? extends Annotation>, IMethodAnnotationInjector> INJECTORS = new ConcurrentHashMap<>();

    private MethodInvokeUtil() {
    }

    public static void registMethodAnnotationInjector(Class<? extends Annotation> type, IMethodAnnotationInjector injector) {
        INJECTORS.put(type, injector);
    }

    public static IMethodAnnotationInjector getInjector(Class<? extends Annotation> type) {
        return INJECTORS.get(type);
    }
}
