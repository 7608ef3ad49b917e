// Stand-in for the BI engine's meta information of a data table: its fields (name, alias, type).
package com.kingdee.abi.datasource.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetaInfo {

    private final Map<String, Object[]> fields = new LinkedHashMap<>();

    public List<String> getFieldNames() {
        return new ArrayList<>(fields.keySet());
    }

    public void addField(String name, String alias, DataType dataType) {
        fields.put(name, new Object[]{alias, dataType});
    }

    public DataType getFieldType(String name) {
        Object[] field = fields.get(name);
        return field == null ? null : (DataType) field[1];
    }
}
