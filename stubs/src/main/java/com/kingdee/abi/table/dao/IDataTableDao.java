// Stand-in for the BI engine's data table DAO: the stored model stream of a table.
package com.kingdee.abi.table.dao;

import java.io.InputStream;

public interface IDataTableDao {

    InputStream loadDataTableStream(String tableId);
}
