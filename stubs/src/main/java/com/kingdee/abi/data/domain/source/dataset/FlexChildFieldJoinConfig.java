// Stand-in for the BI engine's join of one flex base-data child: the helper column holding the
// referred key, the referred entity, its key column and type, and output column to property.
package com.kingdee.abi.data.domain.source.dataset;

import java.util.Map;

public class FlexChildFieldJoinConfig {

    private final String childKey;
    private final String joinHelperColumn;
    private final String entityName;
    private final String primaryKeyColumn;
    private final String primaryKeyType;
    private final Map<String, String> outputColumnToRefProperty;

    public FlexChildFieldJoinConfig(String childKey, String joinHelperColumn, String entityName,
            String primaryKeyColumn, String primaryKeyType, Map<String, String> outputColumnToRefProperty) {
        this.childKey = childKey;
        this.joinHelperColumn = joinHelperColumn;
        this.entityName = entityName;
        this.primaryKeyColumn = primaryKeyColumn;
        this.primaryKeyType = primaryKeyType;
        this.outputColumnToRefProperty = outputColumnToRefProperty;
    }

    public String getJoinHelperColumn() {
        return joinHelperColumn;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getPrimaryKeyColumn() {
        return primaryKeyColumn;
    }

    public String getPrimaryKeyType() {
        return primaryKeyType;
    }

    public Map<String, String> getOutputColumnToRefProperty() {
        return outputColumnToRefProperty;
    }
}
