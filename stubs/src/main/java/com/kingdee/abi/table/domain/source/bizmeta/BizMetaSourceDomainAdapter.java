// Stand-in for the BI engine's adapter of a business-metadata source domain to the table layer.
package com.kingdee.abi.table.domain.source.bizmeta;

import com.kingdee.abi.data.domain.source.bizmeta.AbstractBizMetaSourceDomain;

public class BizMetaSourceDomainAdapter {

    private final AbstractBizMetaSourceDomain domain;

    public BizMetaSourceDomainAdapter(AbstractBizMetaSourceDomain domain) {
        this.domain = domain;
    }

    public AbstractBizMetaSourceDomain getDomain() {
        return domain;
    }
}
