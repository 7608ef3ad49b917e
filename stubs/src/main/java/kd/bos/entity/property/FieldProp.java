// Stand-in for the host platform's field property: one column of an entity's table (name, display
// name, java.sql.Types code, primary key flag). Binary and large-object columns are not analysable.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class FieldProp implements ISimpleProperty, IFieldHandle {

    private final String name;
    private final String displayName;
    private final int dbType;
    private final boolean primaryKey;

    public FieldProp(String name, String displayName, int dbType, boolean primaryKey) {
        this.name = name;
        this.displayName = displayName;
        this.dbType = dbType;
        this.primaryKey = primaryKey;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public int getDbType() {
        return dbType;
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    @Override
    public boolean isSupportQingAnalysis() {
        return dbType != Types.BLOB && dbType != Types.CLOB && dbType != Types.VARBINARY
                && dbType != Types.LONGVARBINARY && dbType != Types.BINARY;
    }
}
