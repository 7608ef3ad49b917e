/*
 * Runs the entity's Parquet transformer just before a data source is closed, handing it the
 * written table and the engine.
 */
package kd.bos.mservice.abi.data.domain;

import com.kingdee.abi.data.domain.unionsource.EntityExtractContext;
import com.kingdee.abi.data.model.runtime.RuntimeEntity;
import com.kingdee.abi.datasource.spec.IDataSourceCloseListener;
import com.kingdee.abi.engine.IDataTableEngine;
import com.kingdee.abi.engine.TableInfo;

/**
 * 写入结束前：执行实体抽取上下文中的Parquet转换器
 */
public class DataSourceCloseListener implements IDataSourceCloseListener {

    private final RuntimeEntity runtimeEntity;

    /**
     * The entity is read only at close time, so a context set on it after construction is still
     * used.
     */
    public DataSourceCloseListener(RuntimeEntity runtimeEntity) {
        this.runtimeEntity = runtimeEntity;
    }

    @Override
    public void beforeClose(TableInfo tableInfo, IDataTableEngine engine) {
        EntityExtractContext context = runtimeEntity.getEntityExtractContext();
        // The context or its transformer may be absent; closing then goes ahead with no transform.
        if (context != null && context.getParquetTransformer() != null) {
            context.getParquetTransformer().transform(tableInfo, engine);
        }
    }
}
