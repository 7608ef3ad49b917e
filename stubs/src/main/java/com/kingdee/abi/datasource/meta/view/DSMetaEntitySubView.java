// Stand-in for the BI engine's sub-view of a data-source meta entity: a type and its items.
package com.kingdee.abi.datasource.meta.view;

import java.util.List;

public class DSMetaEntitySubView {

    private final int subViewType;
    private final List<AbstractDSViewItem> viewItems;

    public DSMetaEntitySubView(int subViewType, List<AbstractDSViewItem> viewItems) {
        this.subViewType = subViewType;
        this.viewItems = viewItems;
    }

    public int getSubViewType() {
        return subViewType;
    }

    public List<AbstractDSViewItem> getViewItems() {
        return viewItems;
    }
}
