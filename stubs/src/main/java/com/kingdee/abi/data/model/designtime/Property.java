// Stand-in for the BI engine's design-time property (a column of an entity) with its extension
// data; "isPkProperty" in the extension data marks the primary key.
package com.kingdee.abi.data.model.designtime;

import java.util.HashMap;
import java.util.Map;

public class Property {

    private String name;
    private String alias;
    private String associateName;
    private String commentInfo;
    private DesigningDataType dataType;
    private DesigningDataType appointedDataType;
    private int precision;
    private int scale;
    private String nativeDataType;
    private Map<String, String> enumValue;
    private boolean voidEnumProp;
    private ForeignKey foreignKey;
    private boolean selected = true;
    private boolean invalidForParent;
    private boolean hideInDataModeling;
    private Map<String, Object> extensionProps = new HashMap<>();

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

    public String getCommentInfo() {
        return commentInfo;
    }

    public void setCommentInfo(String commentInfo) {
        this.commentInfo = commentInfo;
    }

    public DesigningDataType getDataType() {
        return dataType;
    }

    public void setDataType(DesigningDataType dataType) {
        this.dataType = dataType;
    }

    public void setAppointedDataType(DesigningDataType appointedDataType) {
        this.appointedDataType = appointedDataType;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getNativeDataType() {
        return nativeDataType;
    }

    public void setNativeDataType(String nativeDataType) {
        this.nativeDataType = nativeDataType;
    }

    public Map<String, String> getEnumValue() {
        return enumValue;
    }

    public void setEnumValue(Map<String, String> enumValue) {
        this.enumValue = enumValue;
    }

    public void setIsVoidEnumProp(boolean voidEnumProp) {
        this.voidEnumProp = voidEnumProp;
    }

    public ForeignKey getForeignKey() {
        return foreignKey;
    }

    public void setForeignKey(ForeignKey foreignKey) {
        this.foreignKey = foreignKey;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isInvalidForParent() {
        return invalidForParent;
    }

    public void setInvalidForParent(boolean invalidForParent) {
        this.invalidForParent = invalidForParent;
    }

    public void setHideInDataModeling(boolean hideInDataModeling) {
        this.hideInDataModeling = hideInDataModeling;
    }

    public boolean isPkProperty() {
        return Boolean.TRUE.equals(extensionProps.get("isPkProperty"));
    }

    public Map<String, Object> getExtensionProps() {
        return extensionProps;
    }

    public void addExtensionData(String key, Object value) {
        extensionProps.put(key, value);
    }

    public <T> T getExtensionValue(String key, Class<T> type) {
        Object value = extensionProps.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public Property createCopy() {
        Property copy = new Property();
        copy.name = name;
        copy.alias = alias;
        copy.associateName = associateName;
        copy.commentInfo = commentInfo;
        copy.dataType = dataType;
        copy.appointedDataType = appointedDataType;
        copy.precision = precision;
        copy.scale = scale;
        copy.nativeDataType = nativeDataType;
        copy.enumValue = enumValue;
        copy.voidEnumProp = voidEnumProp;
        copy.foreignKey = foreignKey;
        copy.selected = selected;
        copy.invalidForParent = invalidForParent;
        copy.hideInDataModeling = hideInDataModeling;
        copy.extensionProps = new HashMap<>(extensionProps);
        return copy;
    }
}
