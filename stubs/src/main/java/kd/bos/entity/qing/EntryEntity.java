// Stand-in for the host platform's analysis entity: key, name, pk field and parent key.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

public class EntryEntity {

    private String key;
    private LocaleString name;
    private String pkFieldName;
    private String parentKey;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getPkFieldName() {
        return pkFieldName;
    }

    public void setPkFieldName(String pkFieldName) {
        this.pkFieldName = pkFieldName;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }
}
