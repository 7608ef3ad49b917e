// Stand-in for the BI engine's data-source meta entity: properties, sub-views and view items.
package com.kingdee.abi.datasource.meta;

import java.util.ArrayList;
import java.util.List;

import com.kingdee.abi.datasource.meta.view.AbstractDSViewItem;
import com.kingdee.abi.datasource.meta.view.DSMetaEntitySubView;

public class DSMetaEntity {

    private final List<DSMetaProperty> properties = new ArrayList<>();
    private final List<DSMetaEntitySubView> subViews = new ArrayList<>();
    private List<AbstractDSViewItem> viewItems = new ArrayList<>();

    public List<DSMetaProperty> getProperties() {
        return properties;
    }

    public List<DSMetaEntitySubView> getSubViews() {
        return subViews;
    }

    public void setViewItems(List<AbstractDSViewItem> viewItems) {
        this.viewItems = viewItems;
    }
}
