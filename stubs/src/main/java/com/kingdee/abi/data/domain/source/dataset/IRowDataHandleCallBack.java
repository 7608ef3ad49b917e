// Stand-in for the BI engine's row callback: takes a finished output row; false stops the reading.
package com.kingdee.abi.data.domain.source.dataset;

import com.kingdee.abi.datasource.exception.DataSourcePersistenceException;

@FunctionalInterface
public interface IRowDataHandleCallBack {

    boolean handle(Object[] row) throws DataSourcePersistenceException;
}
