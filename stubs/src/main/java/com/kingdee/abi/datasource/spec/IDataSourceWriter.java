// Stand-in for the BI engine's data source writer: receives the extracted rows.
package com.kingdee.abi.datasource.spec;

import com.kingdee.abi.datasource.exception.DataSourcePersistenceException;

public interface IDataSourceWriter {

    void write(Object[] row) throws DataSourcePersistenceException;
}
