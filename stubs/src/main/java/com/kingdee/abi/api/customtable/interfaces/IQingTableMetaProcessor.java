// Stand-in for the BI engine's table meta processor extension.
package com.kingdee.abi.api.customtable.interfaces;

import com.kingdee.abi.api.customtable.model.TableMetaObject;

public interface IQingTableMetaProcessor {

    void processTableMeta(TableMetaObject tableMetaObject);

    void dispose();
}
