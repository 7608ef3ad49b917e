// Stand-in for the BI engine's row given to row processors: field data by associate name (inner
// fields of complex data are found too), a deleted flag and the delete listeners that finish()
// tells whether the row was deleted.
package com.kingdee.abi.api.customtable.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.kingdee.abi.api.customtable.interfaces.ITableRowDeleteListener;

public class TableRowObject {

    private final Map<String, FieldData> fieldDatas = new LinkedHashMap<>();
    private final List<ITableRowDeleteListener> listeners = new ArrayList<>();
    private boolean deleted;

    public void addFieldData(FieldData fieldData) {
        fieldDatas.put(fieldData.getAssociateName(), fieldData);
    }

    public FieldData getFieldData(String associateName) {
        FieldData data = fieldDatas.get(associateName);
        if (data != null) {
            return data;
        }
        for (FieldData outer : fieldDatas.values()) {
            if (outer instanceof ComplexFieldData) {
                for (FieldData inner : ((ComplexFieldData) outer).getInnerFieldDatas()) {
                    if (inner.getAssociateName().equals(associateName)) {
                        return inner;
                    }
                }
            }
        }
        return null;
    }

    public <T extends FieldData> T getFieldData(String associateName, Class<T> type) {
        FieldData data = getFieldData(associateName);
        return type.isInstance(data) ? type.cast(data) : null;
    }

    public void addDeleteListener(ITableRowDeleteListener listener) {
        listeners.add(listener);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void finish() {
        for (ITableRowDeleteListener listener : listeners) {
            listener.onRowDeleted(deleted);
        }
    }
}
