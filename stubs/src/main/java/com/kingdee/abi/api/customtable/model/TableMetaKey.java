// Stand-in for the BI engine's key of a table meta: the entity number and a context map.
package com.kingdee.abi.api.customtable.model;

import java.util.Map;

public class TableMetaKey {

    private final String entityNumber;
    private final Map<String, Object> context;

    public TableMetaKey(String entityNumber, Map<String, Object> context) {
        this.entityNumber = entityNumber;
        this.context = context;
    }
}
