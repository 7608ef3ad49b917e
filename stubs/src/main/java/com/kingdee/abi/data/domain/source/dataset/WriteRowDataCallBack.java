// Stand-in for the BI engine's callback writing each row to the writer and counting the progress.
package com.kingdee.abi.data.domain.source.dataset;

import com.kingdee.abi.data.model.runtime.ProgressProcessor;
import com.kingdee.abi.data.model.runtime.RuntimeEntity;
import com.kingdee.abi.datasource.exception.DataSourcePersistenceException;
import com.kingdee.abi.datasource.spec.IDataSourceWriter;

public class WriteRowDataCallBack implements IRowDataHandleCallBack {

    private final IDataSourceWriter writer;
    private final ProgressProcessor progressProcessor;

    public WriteRowDataCallBack(IDataSourceWriter writer, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor) {
        this.writer = writer;
        this.progressProcessor = progressProcessor;
    }

    @Override
    public boolean handle(Object[] row) throws DataSourcePersistenceException {
        writer.write(row);
        if (progressProcessor != null) {
            progressProcessor.addRows(1);
        }
        return true;
    }
}
