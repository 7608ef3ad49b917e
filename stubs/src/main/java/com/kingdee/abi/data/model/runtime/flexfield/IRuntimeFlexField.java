// Stand-in for the BI engine's runtime flex field of a runtime entity.
package com.kingdee.abi.data.model.runtime.flexfield;

public interface IRuntimeFlexField {

    String getFieldKey();
}
