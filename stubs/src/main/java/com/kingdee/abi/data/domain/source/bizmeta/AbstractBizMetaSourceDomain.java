// Stand-in for the BI engine's base of business-metadata source domains: the callbacks the engine
// makes on a source of business entities. A domain overrides what it supports; the defaults offer
// nothing (no entities, no data, no title).
package com.kingdee.abi.data.domain.source.bizmeta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.exception.AbstractIntegratedException;
import com.kingdee.abi.data.domain.source.AbstractDataSourceDomain;
import com.kingdee.abi.data.exception.AbstractSourceException;
import com.kingdee.abi.data.exception.SubjectDataModelingException;
import com.kingdee.abi.data.exception.entity.EntityNotSupportAnalysisException;
import com.kingdee.abi.data.model.designtime.AbstractEntity;
import com.kingdee.abi.data.model.designtime.AbstractSource;
import com.kingdee.abi.data.model.designtime.Entity;
import com.kingdee.abi.data.model.runtime.RuntimeEntity;
import com.kingdee.abi.data.model.runtime.process.ITreePropertyProcessor;
import com.kingdee.abi.data.model.vo.AbstractNode;
import com.kingdee.abi.data.model.vo.DesigntimeDataObject;
import com.kingdee.abi.data.model.vo.FolderNode;
import com.kingdee.abi.data.model.vo.PreviewDataModel;
import com.kingdee.abi.datasource.exception.DataSourcePersistenceException;
import com.kingdee.abi.datasource.meta.DSMetaEntity;
import com.kingdee.abi.datasource.meta.MetaInfo;
import com.kingdee.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.kingdee.abi.datasource.spec.IDataSourceWriter;
import com.kingdee.abi.data.model.runtime.ProgressProcessor;

public abstract class AbstractBizMetaSourceDomain extends AbstractDataSourceDomain {

    public String scanAllEntity(UserContext userContext, AbstractSource source)
            throws SubjectDataModelingException, AbstractIntegratedException {
        return null;
    }

    public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractSourceException {
        return new FolderNode();
    }

    public boolean supportEntityFixOnSchedule() {
        return false;
    }

    public void initEntityTitle(UserContext userContext, Entity entity, AbstractSource source) {
    }

    public String getEntityTitle(UserContext userContext, AbstractEntity entity) {
        return entity.getAlias();
    }

    public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, AbstractSource source, String name)
            throws AbstractSourceException {
        return new DesigntimeDataObject();
    }

    public String extractData(UserContext userContext, IDataSourceWriter writer, RuntimeEntity runtimeEntity,
            ProgressProcessor progressProcessor) throws DataSourcePersistenceException, AbstractSourceException,
            InterruptedException {
        return null;
    }

    public PreviewDataModel getPreviewData(UserContext userContext, RuntimeEntity runtimeEntity, int rows)
            throws AbstractSourceException {
        return new PreviewDataModel(new java.util.ArrayList<>());
    }

    public void checkSupportQingAnalysis(UserContext userContext, Entity entity) throws EntityNotSupportAnalysisException {
    }

    public long getDataCount(UserContext userContext, RuntimeEntity runtimeEntity) throws AbstractSourceException {
        return 0;
    }

    public RuntimeEntity newRuntimeEntity(AbstractEntity entity, Map<String, AbstractEntity> entityMap,
            Set<String> whitePropertySet, AbstractSource source, UserContext userContext, String ownerId) {
        return new RuntimeEntity(entity, whitePropertySet, source, userContext, ownerId);
    }

    public void checkSourceLegality(UserContext userContext, AbstractSource source, List<Entity> entities,
            AbstractDataSourceDomain domain) {
    }

    public AbstractSingleDataSourceVisitor createEntityExtractModelDataSourceVisitor(AbstractEntity entity,
            DSMetaEntity dsMetaEntity, AbstractSingleDataSourceVisitor visitor) {
        return visitor;
    }

    public void fixRuntimeExtractModeDSMetaEntity(AbstractEntity entity, DSMetaEntity dsMetaEntity, MetaInfo metaInfo) {
    }

    public void fixEntityExtension(UserContext userContext, Entity local, DesigntimeDataObject designtimeDataObject) {
    }

    public void fixEntityType(Entity local, Entity live) {
    }

    public void fixEntityPkFilterItem(Entity target) {
    }

    public boolean isDesignDataObjCachable() {
        return false;
    }

    public boolean isOkForMySQLMoreThan61Tables(UserContext userContext, Entity entity, AbstractSource source)
            throws AbstractSourceException {
        return true;
    }

    public ITreePropertyProcessor createTreePropertyProcessor() {
        return null;
    }
}
