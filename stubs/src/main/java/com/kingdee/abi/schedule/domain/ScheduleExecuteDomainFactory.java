// Stand-in for the BI engine's ScheduleExecuteDomainFactory: a schedule method name bound to the
// domain class that executes it on the engine side.
package com.kingdee.abi.schedule.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ScheduleExecuteDomainFactory {

    private static final Map<String, Class<?>> DOMAINS = new ConcurrentHashMap<>();

    private ScheduleExecuteDomainFactory() {
    }

    public static void regist(String methodName, Class<?> domainClass) {
        DOMAINS.put(methodName, domainClass);
    }

    public static Class<?> getDomainClass(String methodName) {
        return DOMAINS.get(methodName);
    }
}
