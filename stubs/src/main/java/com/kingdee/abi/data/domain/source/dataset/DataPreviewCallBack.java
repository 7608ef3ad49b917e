// Stand-in for the BI engine's preview callback: keeps up to the given number of rows.
package com.kingdee.abi.data.domain.source.dataset;

import java.util.List;

import com.kingdee.abi.data.model.runtime.RuntimeEntity;

public class DataPreviewCallBack implements IRowDataHandleCallBack {

    private final int rows;
    private final List<Object[]> result;

    public DataPreviewCallBack(RuntimeEntity runtimeEntity, int rows, List<Object[]> result) {
        this.rows = rows;
        this.result = result;
    }

    @Override
    public boolean handle(Object[] row) {
        if (result.size() >= rows) {
            return false;
        }
        result.add(row);
        return true;
    }
}
