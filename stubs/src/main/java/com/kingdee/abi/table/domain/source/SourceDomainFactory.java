// Stand-in for the BI engine's table-layer registry of source domains by source key.
package com.kingdee.abi.table.domain.source;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.kingdee.abi.table.domain.source.bizmeta.BizMetaSourceDomainAdapter;

public final class SourceDomainFactory {

    private static final Map<String, BizMetaSourceDomainAdapter> DOMAINS = new ConcurrentHashMap<>();

    private SourceDomainFactory() {
    }

    public static void setBizMetaSourceDomainImp(String key, BizMetaSourceDomainAdapter domain) {
        DOMAINS.put(key, domain);
    }

    public static BizMetaSourceDomainAdapter getBizMetaSourceDomainImp(String key) {
        return DOMAINS.get(key);
    }
}
