// Stand-in for the BI engine's foreign key of a property: the referred entity and its key and
// display properties.
package com.kingdee.abi.data.model.designtime;

public class ForeignKey {

    private String entityAssociateName;
    private String pkPropertyName;
    private String displayPropertyName;

    public String getEntityAssociateName() {
        return entityAssociateName;
    }

    public void setEntityAssociateName(String entityAssociateName) {
        this.entityAssociateName = entityAssociateName;
    }

    public String getPkPropertyName() {
        return pkPropertyName;
    }

    public void setPkPropertyName(String pkPropertyName) {
        this.pkPropertyName = pkPropertyName;
    }

    public String getDisplayPropertyName() {
        return displayPropertyName;
    }

    public void setDisplayPropertyName(String displayPropertyName) {
        this.displayPropertyName = displayPropertyName;
    }
}
