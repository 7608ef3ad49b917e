// Stand-in for the BI engine's extraction context of an entity: whether several entities share
// one writer, and the transformer to run on the table once the rows are written.
package com.kingdee.abi.data.domain.unionsource;

public class EntityExtractContext {

    private boolean sharedExtractMode;
    private IParquetTransformer parquetTransformer;

    public boolean isSharedExtractMode() {
        return sharedExtractMode;
    }

    public IParquetTransformer getParquetTransformer() {
        return parquetTransformer;
    }

    public void setParquetTransformer(IParquetTransformer parquetTransformer) {
        this.parquetTransformer = parquetTransformer;
    }
}
