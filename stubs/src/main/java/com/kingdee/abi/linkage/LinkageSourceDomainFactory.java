// Stand-in for the BI engine's registry of linkage sources by source key.
package com.kingdee.abi.linkage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LinkageSourceDomainFactory {

    private static final Map<String, ILinkageSourceSupporter> DOMAINS = new ConcurrentHashMap<>();

    private LinkageSourceDomainFactory() {
    }

    public static void setLinkageSourceDomain(String key, ILinkageSourceSupporter domain) {
        DOMAINS.put(key, domain);
    }

    public static ILinkageSourceSupporter getLinkageSourceDomain(String key) {
        return DOMAINS.get(key);
    }
}
