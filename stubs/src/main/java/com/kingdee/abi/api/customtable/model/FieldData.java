// Stand-in for the BI engine's field data of a row: the field's associate name, its name in the
// analysis table (Qing field name) and its value.
package com.kingdee.abi.api.customtable.model;

public class FieldData {

    private final String associateName;
    private final String qingFieldName;
    private Object data;

    public FieldData(String associateName, String qingFieldName, Object data) {
        this.associateName = associateName;
        this.qingFieldName = qingFieldName;
        this.data = data;
    }

    public String getAssociateName() {
        return associateName;
    }

    public String getQingFieldName() {
        return qingFieldName;
    }

    public Object getData() {
        return data;
    }

    public void changeData(Object data) {
        this.data = data;
    }
}
