// Stand-in for the BI engine's complex field data: a value (its raw value) with inner fields.
package com.kingdee.abi.api.customtable.model;

import java.util.ArrayList;
import java.util.List;

public class ComplexFieldData extends FieldData {

    private final List<FieldData> innerFieldDatas = new ArrayList<>();

    public ComplexFieldData(String associateName, String qingFieldName, Object data) {
        super(associateName, qingFieldName, data);
    }

    public String getRawValue() {
        return getData() == null ? null : String.valueOf(getData());
    }

    public List<FieldData> getInnerFieldDatas() {
        return innerFieldDatas;
    }

    /** Sets the inner field of that associate name, adding it when there is none. */
    public void setInnerFieldData(String associateName, Object data) {
        for (FieldData inner : innerFieldDatas) {
            if (inner.getAssociateName().equals(associateName)) {
                inner.changeData(data);
                return;
            }
        }
        innerFieldDatas.add(new FieldData(associateName, associateName, data));
    }
}
