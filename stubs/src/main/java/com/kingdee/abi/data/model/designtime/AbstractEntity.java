// Stand-in for the BI engine's design-time entity: name, alias, the name the source knows it by
// (associate name), its parent and its filter items.
package com.kingdee.abi.data.model.designtime;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEntity {

    private String name;
    private String alias;
    private String associateName;
    private String parentName;
    private AbstractEntity parentEntity;
    private List<FilterItem> filters = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAssociateName() {
        return associateName;
    }

    public void setAssociateName(String associateName) {
        this.associateName = associateName;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public AbstractEntity getParentEntity() {
        return parentEntity;
    }

    public void setParentEntity(AbstractEntity parentEntity) {
        this.parentEntity = parentEntity;
    }

    public List<FilterItem> getFilters() {
        return filters;
    }

    public void setFilters(List<FilterItem> filters) {
        this.filters = filters;
    }

    public boolean isUnion() {
        return false;
    }
}
