// Stand-in for the BI engine's row data processor adapter: every method does nothing.
package com.kingdee.abi.api.customtable.interfaces;

import java.util.Map;

import com.kingdee.abi.api.customtable.model.TableRowObject;

public class QingTableRowDataProcessorAdapter implements IQingTableRowDataProcessor {

    @Override
    public void prepareParamDatas(Map<String, Object> params) {
    }

    @Override
    public void processRow(TableRowObject row) {
    }

    @Override
    public void dispose() {
    }
}
