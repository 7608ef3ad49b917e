// Stand-in for the BI engine's data-source meta property: a column, possibly hidden.
package com.kingdee.abi.datasource.meta;

public class DSMetaProperty {

    private final String name;
    private boolean hide;

    public DSMetaProperty(String name, boolean hide) {
        this.name = name;
        this.hide = hide;
    }

    public String getName() {
        return name;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
