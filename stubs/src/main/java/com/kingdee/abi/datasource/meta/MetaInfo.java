// Stand-in for the BI engine's meta information of a data table: its fields (name, alias, type),
// the saved sub-views and view items.
package com.kingdee.abi.datasource.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.kingdee.abi.datasource.meta.view.AbstractDSViewItem;
import com.kingdee.abi.datasource.meta.view.DSMetaEntitySubView;

public class MetaInfo {

    private final Map<String, Object[]> fields = new LinkedHashMap<>();
    private List<DSMetaEntitySubView> subViews;
    private List<AbstractDSViewItem> viewItems;

    public List<DSMetaEntitySubView> getSubViews() {
        return subViews;
    }

    public void setSubViews(List<DSMetaEntitySubView> subViews) {
        this.subViews = subViews;
    }

    public List<AbstractDSViewItem> getViewItems() {
        return viewItems;
    }

    public List<String> getFieldNames() {
        return new ArrayList<>(fields.keySet());
    }

    public void addField(String name, String alias, DataType dataType) {
        fields.put(name, new Object[]{alias, dataType});
    }
}
