// Stand-in for the BI engine's ResInfoManagerDomainFactory: a manager type bound to its domain class.
package com.kingdee.abi.resource.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.kingdee.abi.resource.model.ResInfoManagerType;

public final class ResInfoManagerDomainFactory {

    private static final Map<ResInfoManagerType, Class<?>> DOMAINS = new ConcurrentHashMap<>();

    private ResInfoManagerDomainFactory() {
    }

    public static void registerResInfoManagerDomain(ResInfoManagerType type, Class<?> domainClass) {
        DOMAINS.put(type, domainClass);
    }

    public static Class<?> getResInfoManagerDomain(ResInfoManagerType type) {
        return DOMAINS.get(type);
    }
}
