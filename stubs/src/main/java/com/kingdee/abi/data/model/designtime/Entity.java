// Stand-in for the BI engine's design-time entity of one table: its properties, tree properties,
// the provider of its extension data, its kind, title and error information.
package com.kingdee.abi.data.model.designtime;

import java.util.ArrayList;
import java.util.List;

import com.kingdee.abi.data.model.runtime.IPropertyFilter;

public class Entity extends AbstractEntity {

    private String source;
    private String commentInfo;
    private String title;
    private String erpCloudEntityType;
    private boolean unionUnitEntity;
    private EntityErrorInfo errorInfo;
    private List<Property> properties = new ArrayList<>();
    private final List<TreeProperty> treeNodeProperties = new ArrayList<>();
    private IExtensionProvider extensionProvider;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCommentInfo() {
        return commentInfo;
    }

    public void setCommentInfo(String commentInfo) {
        this.commentInfo = commentInfo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getErpCloudEntityType() {
        return erpCloudEntityType;
    }

    public void setErpCloudEntityType(String erpCloudEntityType) {
        this.erpCloudEntityType = erpCloudEntityType;
    }

    public boolean isUnionUnitEntity() {
        return unionUnitEntity;
    }

    public void setUnionUnitEntity(boolean unionUnitEntity) {
        this.unionUnitEntity = unionUnitEntity;
    }

    public EntityErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(EntityErrorInfo errorInfo) {
        this.errorInfo = errorInfo;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    /** The first property the filter accepts, or null. */
    public Property getProperties(IPropertyFilter filter) {
        for (Property property : properties) {
            if (filter.doFilter(property)) {
                return property;
            }
        }
        return null;
    }

    public List<TreeProperty> getTreeNodeProperties() {
        return treeNodeProperties;
    }

    public void setExtensionProvider(IExtensionProvider extensionProvider) {
        this.extensionProvider = extensionProvider;
    }

    public Object getExtension(Class<?> type) {
        return extensionProvider == null ? null : extensionProvider.getExtension(type);
    }
}
