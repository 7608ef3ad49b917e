// Stand-in for the BI engine's transformer run on an extracted table once its rows are written.
package com.kingdee.abi.data.domain.unionsource;

import com.kingdee.abi.engine.IDataTableEngine;
import com.kingdee.abi.engine.TableInfo;

public interface IParquetTransformer {

    void transform(TableInfo tableInfo, IDataTableEngine tableEngine);
}
