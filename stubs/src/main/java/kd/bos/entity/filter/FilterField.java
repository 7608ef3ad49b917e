// Stand-in for the host platform's filter field: a field of a form as the filter and field-rule
// services see it ("column", "entry.column" or "column.name" of a referred base data).
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {

    private final String fullFieldName;
    private final IDataEntityProperty srcFieldProp;
    private final IDataEntityProperty fieldProp;
    private final String refEntityId;

    public FilterField(String fullFieldName, IDataEntityProperty srcFieldProp, IDataEntityProperty fieldProp,
            String refEntityId) {
        this.fullFieldName = fullFieldName;
        this.srcFieldProp = srcFieldProp;
        this.fieldProp = fieldProp;
        this.refEntityId = refEntityId;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public String getRefEntityId() {
        return refEntityId;
    }
}
