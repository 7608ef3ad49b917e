// Stand-in for the BI engine's listener run before a writer closes, on the table it wrote.
package com.kingdee.abi.datasource.spec;

import com.kingdee.abi.engine.IDataTableEngine;
import com.kingdee.abi.engine.TableInfo;

public interface IDataSourceCloseListener {

    void beforeClose(TableInfo tableInfo, IDataTableEngine engine);
}
