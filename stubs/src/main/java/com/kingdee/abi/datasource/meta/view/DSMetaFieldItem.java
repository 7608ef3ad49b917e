// Stand-in for the BI engine's view item naming one field.
package com.kingdee.abi.datasource.meta.view;

public class DSMetaFieldItem extends AbstractDSViewItem {

    private final String name;

    public DSMetaFieldItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
