// Stand-in for the BI engine's recall domain factory: ABI subjects are read from this database;
// no DataCloud service is at hand.
package com.kingdee.abi.ai.recall.domain;

import com.kingdee.abi.ai.recall.enums.ChannelType;
import com.kingdee.abi.ai.recall.enums.DataSourceType;
import com.kingdee.abi.common.dao.IDBExecutor;

public final class RecallDomainFactory {

    private RecallDomainFactory() {
    }

    public static RecallDomain create(DataSourceType type, ChannelType channel, IDBExecutor db) {
        if (type != DataSourceType.ABI) {
            throw new UnsupportedOperationException("No recall service for data source " + type);
        }
        return new SubjectRecallDomain(db);
    }
}
