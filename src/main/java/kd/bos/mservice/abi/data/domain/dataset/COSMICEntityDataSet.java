/*
 * Adapts a platform DataSet to the engine's dataset interface. Column names come from the row
 * meta, rows are read one at a time into object arrays, and close closes the wrapped set.
 */
package kd.bos.mservice.abi.data.domain.dataset;

import java.util.Arrays;
import java.util.List;

import com.kingdee.abi.data.domain.source.dataset.IQingUniteDataSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 平台DataSet适配为引擎数据集
 */
public class COSMICEntityDataSet implements IQingUniteDataSet {

    private final DataSet dataSet;

    public COSMICEntityDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public List<String> getColumnNames() {
        return Arrays.asList(dataSet.getRowMeta().getFieldNames());
    }

    @Override
    public Object[] nextRow() {
        // null marks the end of the data, which is how COSMICQingDataSetHandler ends its loop.
        if (!dataSet.hasNext()) {
            return null;
        }
        Row row = dataSet.next();
        // Values are copied by position, so index i lines up with getColumnNames().get(i).
        Object[] values = new Object[dataSet.getRowMeta().getFieldNames().length];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        return values;
    }

    @Override
    public void close() {
        dataSet.close();
    }
}
