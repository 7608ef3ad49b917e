// Stand-in for the BI engine's domain base; only its data-source creator type is used.
package com.kingdee.abi.domain;

import java.sql.SQLException;
import java.util.Map;

import com.kingdee.abi.common.exception.AbstractException;

public abstract class AbstractDomain {

    /** Builds the data source that a dashboard or chart reads a table through. */
    public interface IDataSourceCreator {

        Map<String, Object> createDataSource() throws AbstractException, SQLException;
    }
}
