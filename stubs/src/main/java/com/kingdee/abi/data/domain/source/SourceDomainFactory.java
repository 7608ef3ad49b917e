// Stand-in for the BI engine's registry of source domains by source key; a source finds its domain
// through the key its class is registered under in SourceFactory.
package com.kingdee.abi.data.domain.source;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.kingdee.abi.data.domain.source.bizmeta.AbstractBizMetaSourceDomain;
import com.kingdee.abi.data.model.designtime.AbstractSource;
import com.kingdee.abi.data.util.SourceFactory;

public final class SourceDomainFactory {

    private static final Map<String, AbstractBizMetaSourceDomain> DOMAINS = new ConcurrentHashMap<>();

    private SourceDomainFactory() {
    }

    public static void setBizMetaSourceDomainImp(String key, AbstractBizMetaSourceDomain domain) {
        DOMAINS.put(key, domain);
    }

    public static AbstractBizMetaSourceDomain getBizMetaSourceDomainImp(String key) {
        return DOMAINS.get(key);
    }

    public static AbstractDataSourceDomain getSourceDomain(AbstractSource source) {
        String key = SourceFactory.getKey(source.getClass());
        AbstractDataSourceDomain domain = key == null ? null : DOMAINS.get(key);
        if (domain == null) {
            throw new IllegalStateException("no source domain for " + source.getClass().getName());
        }
        return domain;
    }
}
