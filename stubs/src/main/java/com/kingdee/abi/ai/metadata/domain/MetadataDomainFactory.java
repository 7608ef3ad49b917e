// Stand-in for the BI engine's metadata domain factory: ABI subjects are read from this database;
// no DataCloud service is at hand.
package com.kingdee.abi.ai.metadata.domain;

import com.kingdee.abi.ai.recall.enums.DataSourceType;
import com.kingdee.abi.common.dao.IDBExecutor;

public final class MetadataDomainFactory {

    private MetadataDomainFactory() {
    }

    public static MetadataDomain create(DataSourceType type, IDBExecutor db) {
        if (type != DataSourceType.ABI) {
            throw new UnsupportedOperationException("No metadata service for data source " + type);
        }
        return new MetadataDomain(db);
    }
}
