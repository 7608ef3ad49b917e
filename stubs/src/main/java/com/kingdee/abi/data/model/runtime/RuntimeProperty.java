// Stand-in for the BI engine's runtime property: a selected design-time property with its input
// and output data types.
package com.kingdee.abi.data.model.runtime;

import com.kingdee.abi.data.model.designtime.Property;
import com.kingdee.abi.datasource.meta.DataType;

public class RuntimeProperty {

    private final Property property;
    private DataType inputDataType = DataType.STRING;
    private DataType outputDataType = DataType.STRING;

    public RuntimeProperty(Property property) {
        this.property = property;
    }

    public Property getProperty() {
        return property;
    }

    public String getName() {
        return property.getName();
    }

    public String getAssociateName() {
        return property.getAssociateName();
    }

    /** False only for a property marked "isOrmSupported" false (it has no column of its own). */
    public boolean isSupportOrm() {
        return !Boolean.FALSE.equals(property.getExtensionProps().get("isOrmSupported"));
    }

    public void setInputDataType(DataType inputDataType) {
        this.inputDataType = inputDataType;
    }

    public void setOutputDataType(DataType outputDataType) {
        this.outputDataType = outputDataType;
    }
}
