// Stand-in for the BI engine's closable data source writer.
package com.kingdee.abi.datasource.spec;

public interface IQsDataSourceClosable {

    void addBeforeCloseListener(IDataSourceCloseListener listener);
}
