// Stand-in for the BI engine's MetadataDomainFactory: the metadata domain of a data-source type.
package com.kingdee.abi.ai.metadata.domain;

import com.kingdee.abi.ai.recall.enums.DataSourceType;
import com.kingdee.abi.common.dao.IDBExecutor;

public final class MetadataDomainFactory {

    private MetadataDomainFactory() {
    }

    public static MetadataDomain create(DataSourceType type, IDBExecutor dbExecutor) {
        if (type != DataSourceType.ABI) {
            throw new UnsupportedOperationException("no metadata domain for " + type);
        }
        return new MetadataDomain(dbExecutor);
    }
}
