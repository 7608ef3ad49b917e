/*
 * Visitor for one business entity in extract mode; it reports the meta entity it was built with.
 */
package kd.bos.mservice.abi.data.domain;

import com.kingdee.abi.data.model.designtime.Entity;
import com.kingdee.abi.datasource.meta.DSMetaEntity;
import com.kingdee.abi.datasource.spec.AbstractSingleDataSourceVisitor;

/**
 * 抽取模式下单个业务实体的数据源访问器，包装引擎的访问器
 */
public class ERPCloudEntitySourceVisitor extends AbstractSingleDataSourceVisitor {

    private final Entity entity;
    private final DSMetaEntity dsMetaEntity;
    private final AbstractSingleDataSourceVisitor visitor;

    /**
     * All three values are stored as given, with no null checks.
     */
    public ERPCloudEntitySourceVisitor(Entity entity, DSMetaEntity dsMetaEntity, AbstractSingleDataSourceVisitor visitor) {
        this.entity = entity;
        this.dsMetaEntity = dsMetaEntity;
        this.visitor = visitor;
    }

    /**
     * Returns the DSMetaEntity given at construction, with no lookup.
     */
    @Override
    public DSMetaEntity getMetaEntity() {
        return dsMetaEntity;
    }
}
