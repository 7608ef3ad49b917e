// Stand-in for the host platform's entity type: one table of a form (its head or an entry), with
// its column properties, primary key and, for an entry, the column that refers to its parent.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntityType implements IDataEntityType {

    private final String name;
    private final LocaleString displayName;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private String primaryKey;
    private String parentKey;
    private String parentFkColumn;

    public EntityType(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDbIgnore() {
        return false;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getParentKey() {
        return parentKey;
    }

    public String getParentFkColumn() {
        return parentFkColumn;
    }

    public void setParent(String parentKey, String parentFkColumn) {
        this.parentKey = parentKey;
        this.parentFkColumn = parentFkColumn;
    }
}
