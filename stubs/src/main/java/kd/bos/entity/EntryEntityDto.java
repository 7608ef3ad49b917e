// Stand-in for the host platform's description of one entity of a form for analysis.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntryEntityDto {

    private final String key;
    private final String parentKey;
    private final LocaleString name;
    private final String pkFieldName;

    public EntryEntityDto(String key, String parentKey, LocaleString name, String pkFieldName) {
        this.key = key;
        this.parentKey = parentKey;
        this.name = name;
        this.pkFieldName = pkFieldName;
    }

    public boolean isDBIgnore() {
        return false;
    }

    public String getKey() {
        return key;
    }

    public String getParentKey() {
        return parentKey;
    }

    public LocaleString getName() {
        return name;
    }

    public String getPkFieldName() {
        return pkFieldName;
    }
}
