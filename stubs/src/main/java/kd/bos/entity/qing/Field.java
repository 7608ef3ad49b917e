// Stand-in for the host platform's analysis field: one column of an analysis table, with custom
// information other parts attach. Its alias is its display name.
package kd.bos.entity.qing;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Field {

    private String key;
    private String entity;
    private int fieldType;
    private boolean hide;
    private LocaleString name;
    private String refEntity;
    private Map<String, LocaleString> enumItems;
    private boolean supportOrm = true;
    private boolean supportQingDataModel = true;
    private final Map<String, Object> customInfo = new HashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getAlias() {
        return name == null ? key : name.getLocaleValue();
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public Map<String, LocaleString> getEnumItems() {
        return enumItems;
    }

    public void setEnumItems(Map<String, LocaleString> enumItems) {
        this.enumItems = enumItems;
    }

    public boolean isSupportOrm() {
        return supportOrm;
    }

    public boolean isSupportQingDataModel() {
        return supportQingDataModel;
    }

    public Object getCustomInfo(String name) {
        return customInfo.get(name);
    }

    public void addCustomInfo(String name, Object value) {
        customInfo.put(name, value);
    }
}
