// Stand-in for the BI engine's writer of a data table: the rows go, as text, into a table of the
// database named by the table info, one column per field of the meta information as it stands at
// the first row; closing runs the before-close listeners on that table.
package com.kingdee.abi.datasource.spec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.kingdee.abi.datasource.meta.MetaInfo;
import com.kingdee.abi.engine.IDataTableEngine;
import com.kingdee.abi.engine.TableInfo;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TableDataSourceWriter implements IDataSourceWriter, IQsDataSourceClosable {

    private final TableInfo tableInfo;
    private final MetaInfo metaInfo;
    private final List<IDataSourceCloseListener> listeners = new ArrayList<>();
    private String insert;

    public TableDataSourceWriter(TableInfo tableInfo, MetaInfo metaInfo) {
        this.tableInfo = tableInfo;
        this.metaInfo = metaInfo;
    }

    @Override
    public void write(Object[] row) {
        DB.execute(DBRoute.base, insert(), row);
    }

    private String insert() {
        if (insert == null) {
            List<String> fields = metaInfo.getFieldNames();
            DB.execute(DBRoute.base, "CREATE TABLE " + tableInfo.getTableName() + " (\""
                    + String.join("\" VARCHAR, \"", fields) + "\" VARCHAR)", null);
            insert = "INSERT INTO " + tableInfo.getTableName() + " VALUES ("
                    + String.join(", ", Collections.nCopies(fields.size(), "?")) + ")";
        }
        return insert;
    }

    @Override
    public void addBeforeCloseListener(IDataSourceCloseListener listener) {
        listeners.add(listener);
    }

    public void close() {
        insert();
        for (IDataSourceCloseListener listener : listeners) {
            listener.beforeClose(tableInfo, new IDataTableEngine() { });
        }
    }
}
