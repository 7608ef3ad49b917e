// Stand-in for the BI engine's visitor of one entity's data source in extract mode.
package com.kingdee.abi.datasource.spec;

import com.kingdee.abi.datasource.meta.DSMetaEntity;

public abstract class AbstractSingleDataSourceVisitor {

    public abstract DSMetaEntity getMetaEntity();
}
