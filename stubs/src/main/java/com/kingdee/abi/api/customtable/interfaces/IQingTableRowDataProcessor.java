// Stand-in for the BI engine's row data processor extension: prepared once with the parameters
// of a run, then given each row, then disposed.
package com.kingdee.abi.api.customtable.interfaces;

import java.util.Map;

import com.kingdee.abi.api.customtable.model.TableRowObject;

public interface IQingTableRowDataProcessor {

    void prepareParamDatas(Map<String, Object> params);

    void processRow(TableRowObject row);

    void dispose();
}
