/*
 * Connects ERP cloud business entities to the analysis data layer. It registers itself and several
 * sibling source domains under string keys, builds the browsable entity tree and the design-time
 * metadata, and answers runtime calls for extraction, preview, counting, permission checks and
 * analysis-support checks. Almost every method first decodes an entity's associate name into an
 * app id, an entity number and an entry-entity name, and that triple drives metadata lookups,
 * extension loading and query building. Extraction and preview follow one path: filters are
 * initialised on the runtime entity, getQueryListParameter turns the selected properties and the
 * pushdown filter into a query, and the resulting DataSet is streamed through a row-processor
 * group into a callback. Processors and data sets are released in finally blocks on every path.
 */
package kd.bos.mservice.abi.data.domain;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kingdee.abi.api.customtable.interfaces.IQingTableMetaProcessor;
import com.kingdee.abi.api.customtable.interfaces.IQingTableRowDataProcessor;
import com.kingdee.abi.api.customtable.model.Scene;
import com.kingdee.abi.api.customtable.model.TableMetaKey;
import com.kingdee.abi.api.customtable.model.TableMetaObject;
import com.kingdee.abi.common.cache.LinkageContext;
import com.kingdee.abi.common.cache.LinkageFormInfo;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.exception.AbstractException;
import com.kingdee.abi.common.exception.AbstractIntegratedException;
import com.kingdee.abi.common.exception.IntegratedRuntimeException;
import com.kingdee.abi.common.extension.manager.ExtensionConfig;
import com.kingdee.abi.common.extension.manager.ExtensionLoader;
import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.common.strategy.CustomStrategyRegistrar;
import com.kingdee.abi.common.systemvar.SystemVarType;
import com.kingdee.abi.common.trace.TraceSpan;
import com.kingdee.abi.common.trace.TracerUtil;
import com.kingdee.abi.data.domain.source.AbstractDataSourceDomain;
import com.kingdee.abi.data.domain.source.SourceDomainFactory;
import com.kingdee.abi.data.domain.source.bizmeta.AbstractBizMetaSourceDomain;
import com.kingdee.abi.data.domain.source.dataset.DataPreviewCallBack;
import com.kingdee.abi.data.domain.source.dataset.IQingUniteDataSet;
import com.kingdee.abi.data.domain.source.dataset.IRowDataHandleCallBack;
import com.kingdee.abi.data.domain.source.dataset.WriteRowDataCallBack;
import com.kingdee.abi.data.domain.unionsource.EntityExtractContext;
import com.kingdee.abi.data.domain.unionsource.IParquetTransformer;
import com.kingdee.abi.data.exception.AbstractSourceException;
import com.kingdee.abi.data.exception.SubjectDataModelingException;
import com.kingdee.abi.data.exception.entity.EntityMySQLMoreThan61TableException;
import com.kingdee.abi.data.exception.entity.EntityNotSupportAnalysisException;
import com.kingdee.abi.data.exception.entity.EntityPermissionServiceException;
import com.kingdee.abi.data.exception.entity.NoEntityPermissionException;
import com.kingdee.abi.data.model.designtime.AbstractEntity;
import com.kingdee.abi.data.model.designtime.AbstractSource;
import com.kingdee.abi.data.model.designtime.CompareType;
import com.kingdee.abi.data.model.designtime.Entity;
import com.kingdee.abi.data.model.designtime.EntityErrorInfo;
import com.kingdee.abi.data.model.designtime.EntityErrorState;
import com.kingdee.abi.data.model.designtime.FilterItem;
import com.kingdee.abi.data.model.designtime.Property;
import com.kingdee.abi.data.model.designtime.UnionEntity;
import com.kingdee.abi.data.model.designtime.source.SuperQuerySource;
import com.kingdee.abi.data.model.runtime.IPropertyFilter;
import com.kingdee.abi.data.model.runtime.IRuntimeFilter;
import com.kingdee.abi.data.model.runtime.ProgressProcessor;
import com.kingdee.abi.data.model.runtime.RuntimeEntity;
import com.kingdee.abi.data.model.runtime.RuntimeFilterUtil;
import com.kingdee.abi.data.model.runtime.RuntimeProperty;
import com.kingdee.abi.data.model.runtime.process.ITreePropertyProcessor;
import com.kingdee.abi.data.model.vo.AbstractNode;
import com.kingdee.abi.data.model.vo.DesigntimeDataObject;
import com.kingdee.abi.data.model.vo.FolderNode;
import com.kingdee.abi.data.model.vo.LeafNode;
import com.kingdee.abi.data.model.vo.PreviewDataModel;
import com.kingdee.abi.data.util.CustomPropertyWhitePaper;
import com.kingdee.abi.data.util.EntityErrorHelper;
import com.kingdee.abi.data.util.SourceFactory;
import com.kingdee.abi.datasource.exception.DataSourcePersistenceException;
import com.kingdee.abi.datasource.meta.DSMetaEntity;
import com.kingdee.abi.datasource.meta.DSMetaProperty;
import com.kingdee.abi.datasource.meta.MetaInfo;
import com.kingdee.abi.datasource.meta.view.AbstractDSViewItem;
import com.kingdee.abi.datasource.meta.view.DSMetaEntitySubView;
import com.kingdee.abi.datasource.meta.view.DSMetaFieldItem;
import com.kingdee.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.kingdee.abi.datasource.spec.IDataSourceWriter;
import com.kingdee.abi.datasource.spec.IQsDataSourceClosable;
import com.kingdee.abi.filesystem.manager.FileFactory;
import com.kingdee.abi.filesystem.manager.api.IFile;
import com.kingdee.abi.filesystem.manager.model.TempFileType;
import com.kingdee.abi.linkage.ILinkageSourceSupporter;
import com.kingdee.abi.linkage.LinkageSourceDomainFactory;
import com.kingdee.abi.table.domain.source.bizmeta.BizMetaSourceDomainAdapter;
import com.kingdee.abi.util.CollectionUtils;
import com.kingdee.abi.util.IntegratedHelper;
import com.kingdee.abi.util.JsonUtil;
import com.kingdee.abi.util.LogUtil;
import com.kingdee.abi.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingMeta;
import kd.bos.mservice.abi.data.domain.dataset.COSMICEntityDataSet;
import kd.bos.mservice.abi.data.domain.dataset.COSMICQingDataSetHandler;
import kd.bos.mservice.abi.data.domain.fixprocessor.FixTreePropertyRuntimeProcess;
import kd.bos.mservice.abi.data.domain.mdd.ERPCloudMDDSourceDomain;
import kd.bos.mservice.abi.data.exception.AppErrorDataSourceException;
import kd.bos.mservice.abi.data.exception.ERPEntityParseException;
import kd.bos.mservice.abi.data.exception.ERPUsableEntitiesInfoAPIException;
import kd.bos.mservice.abi.data.exception.ERPUsableEntitiesInfoParseException;
import kd.bos.mservice.abi.data.exception.EntityNotExistException;
import kd.bos.mservice.abi.data.extend.util.EntityFilterExtendUtil;
import kd.bos.mservice.abi.data.model.BizRuntimeEntity;
import kd.bos.mservice.abi.data.model.BizUnionRuntimeEntity;
import kd.bos.mservice.abi.data.model.ERPCloudEntityAssociateName;
import kd.bos.mservice.abi.data.model.ERPCloudEntityCompareFilter;
import kd.bos.mservice.abi.data.model.ERPCloudEntityLogicalFilter;
import kd.bos.mservice.abi.data.model.ERPCloudEntitySource;
import kd.bos.mservice.abi.data.model.ERPCloudEntityType;
import kd.bos.mservice.abi.data.model.ERPMDDSource;
import kd.bos.mservice.abi.data.model.ErpCloudEntityExtension;
import kd.bos.mservice.abi.data.model.ErpEntityExtensionProvider;
import kd.bos.mservice.abi.data.model.IERPCloudEntityFilter;
import kd.bos.mservice.abi.data.util.QingServiceHelper;
import kd.bos.mservice.abi.data.util.QueryListParameter;
import kd.bos.mservice.abi.extension.common.EntityPostProcessorFactory;
import kd.bos.mservice.abi.extension.common.ProcessorParamName;
import kd.bos.mservice.abi.extension.impl.dataprocess.EntityTableDataProcessorGroup;
import kd.bos.mservice.abi.extension.impl.metaprocess.EntityTableMetaProcessorGroup;
import kd.bos.mservice.abi.integration.bizstrategy.IQingDbCenterStrategy;
import kd.bos.mservice.abi.util.AppUtil;
import kd.bos.mservice.abi.util.IntegratedHelperImpl;
import kd.bos.mservice.abi.util.LinkageFormInfoHelper;
import kd.bos.mservice.abishared.common.context.IntegratedUserContext;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance fields, so the single instance built in regist can be shared by every factory
 * it is registered with; per-call state lives only in locals and in the RuntimeEntity passed in.
 */
public class ERPCloudEntitySourceDomain extends AbstractBizMetaSourceDomain implements ILinkageSourceSupporter {
    /**
     * Must run before any lookup by the keys "ERPCloudEntity", "ERPCloudDBCenter", "SuperQuery" or
     * "ERPCloudMDD"; each key is bound both to a domain object and to the source class that the
     * source factory builds for it.
     */
    public static void regist() {
        ERPCloudEntitySourceDomain cloudEntitySourceDomain = new ERPCloudEntitySourceDomain();
        SourceDomainFactory.setBizMetaSourceDomainImp("ERPCloudEntity", cloudEntitySourceDomain);
        SourceFactory.registBizMetaSource("ERPCloudEntity", ERPCloudEntitySource.class);
        // The same instance also answers linkage requests, so collectLinkageFormInfo is reached
        // through this key as well as through the biz-meta factory.
        LinkageSourceDomainFactory.setLinkageSourceDomain("ERPCloudEntity", cloudEntitySourceDomain);
        // -----------------注册DB的业务领域类
        IQingDbCenterStrategy centerStrategy =
                CustomStrategyRegistrar.getStrategy(IQingDbCenterStrategy.class);
        // createSourceDomain is called again in registToDataTableSourceDomainFactory rather than
        // reusing this result, so the two factories each get their own call's result.
        SourceDomainFactory.setBizMetaSourceDomainImp("ERPCloudDBCenter", centerStrategy.createSourceDomain());
        SourceFactory.registBizMetaSource("ERPCloudDBCenter", centerStrategy.getDataSourceClass());
        // -----------------注册DB的业务领域类 ***end***
        //
        //
        // -----------------注册高级查询的业务领域类
        SuperQuerySourceDomain superQuerySourceDomain = new SuperQuerySourceDomain();
        SourceDomainFactory.setBizMetaSourceDomainImp("SuperQuery", superQuerySourceDomain);
        SourceFactory.registBizMetaSource("SuperQuery", SuperQuerySource.class);
        // -----------------注册高级查询的业务领域类 ***end***
        //
        //
        // -----------------注册主档表的业务领域类
        ERPCloudMDDSourceDomain erpCloudMDDSourceDomain = new ERPCloudMDDSourceDomain();
        SourceDomainFactory.setBizMetaSourceDomainImp("ERPCloudMDD", erpCloudMDDSourceDomain);
        SourceFactory.registBizMetaSource("ERPCloudMDD", ERPMDDSource.class);
        // -----------------注册主档表的业务领域类 ***end***

        registToDataTableSourceDomainFactory(cloudEntitySourceDomain, centerStrategy);
    }

    /**
     * Mirrors two of the registrations into the table-layer SourceDomainFactory, a different class
     * with the same simple name, which is why the calls are fully qualified; each domain is
     * wrapped in BizMetaSourceDomainAdapter so that layer can use it.
     */
    private static void registToDataTableSourceDomainFactory(ERPCloudEntitySourceDomain cloudEntitySourceDomain,
            IQingDbCenterStrategy centerStrategy) {
        com.kingdee.abi.table.domain.source.SourceDomainFactory.setBizMetaSourceDomainImp("ERPCloudEntity",
                new BizMetaSourceDomainAdapter(cloudEntitySourceDomain));
        com.kingdee.abi.table.domain.source.SourceDomainFactory.setBizMetaSourceDomainImp(
                "ERPCloudDBCenter",
                new BizMetaSourceDomainAdapter(centerStrategy.createSourceDomain()));
    }

    /**
     * The scan is written into a new export temp file by EntityScanDomain, and only the file name
     * is returned, so the caller must read the file back by that name.
     */
    @Override public String scanAllEntity(UserContext userContext, AbstractSource source)
            throws SubjectDataModelingException, AbstractIntegratedException {
        IFile exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
        EntityScanDomain scanDomain = new EntityScanDomain(this, userContext, source);
        scanDomain.scanEntities(exportFile);
        return exportFile.getName();
    }

    /**
     * Two separate try blocks keep failures apart: fetching the JSON becomes
     * ERPUsableEntitiesInfoAPIException, while anything thrown while parsing or building the tree
     * becomes ERPUsableEntitiesInfoParseException.
     */
    @Override public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source)
            throws AbstractSourceException {
        FolderNode root = new FolderNode();
        // If the extension returns null, the toString call during parsing throws and the failure
        // surfaces as the parse exception rather than the API exception.
        Object oUsableEntities = null;

        try {
            //  获取指定的实体 JSON字符串
            oUsableEntities = EntityFilterExtendUtil.getUsableEntitiesJsonStr(userContext);
        } catch (Exception e) {
            throw new ERPUsableEntitiesInfoAPIException(e);
        }

        try {
            // 获取不支持轻分析的实体
            Set<String> isNotQingAnalysis = QingServiceHelper.getAllNotSupportQingAnalysis();
            //  JSON字符串转换成数组对象
            JsonElement jsonElement = new JsonParser().parse(oUsableEntities.toString());
            // Recursion starts from an empty path list, so top-level array items become
            // first-level folders whose ids begin every node path in the tree.
            parseUsableEntityNode(new ArrayList<>(), root, jsonElement, isNotQingAnalysis);

            return root;
        } catch (Exception e) {
            throw new ERPUsableEntitiesInfoParseException(e);
        }
    }

    /*
     * 收集联动表单信息：单实体（无父实体）直接构建，联合实体按其中的主实体逐个构建
     */
    @Override public void collectLinkageFormInfo(UserContext userContext, LinkageContext linkageContext,
            List<AbstractEntity> entityList) {

        // Entity numbers are gathered in one pass first so the layout lookup runs once for the
        // whole list instead of once per entity.
        Set<String> entityNumberSet = collectEntityNumber(entityList);
        // 获取实体对应的表单布局
        Map<String, List<String>> layoutInfoMap = LinkageFormInfoHelper.getLayoutInfoMap(entityNumberSet);
        for (AbstractEntity entity : entityList) {
            // Only top-level single entities are handled in this branch; a child Entity that is
            // not inside a union matches neither branch and gets no linkage info.
            if (entity instanceof Entity && entity.getParentName() == null) {
                // 单表单
                Map<String, String> entityNameInfo = new HashMap<>(2);
                // Both keys carry the entity's own name here; the map is encoded as JSON and
                // passed to createLinkageInfo as its primary-key head.
                entityNameInfo.put("PrimaryKeyHead", entity.getName());
                entityNameInfo.put("FormName", entity.getName());
                LinkageFormInfo linkageFormInfo =
                        createLinkageInfo(linkageContext, entity, JsonUtil.encodeToString(entityNameInfo),
                                layoutInfoMap);
                if (linkageFormInfo != null) {
                    linkageContext.addLinkageFormInfo(entity.getName(), linkageFormInfo);
                }
                continue;
            }
            if (entity instanceof UnionEntity) {
                // 多单据，找到子实体在每个表单下，都存在关联
                List<Entity> subEntities = ((UnionEntity) entity).getChildren();
                // Only the main sub-entities of a union, those with no parent name, are
                // registered; entry children inside the union are skipped.
                for (Entity subEntity : subEntities) {
                    // 获取主实体
                    if (subEntity.getParentName() != null) {
                        continue;
                    }
                    // 构建联动表单信息
                    Map<String, String> entityNameInfo = new HashMap<>(2);
                    // PrimaryKeyHead names the union while FormName names the sub-entity, so the
                    // JSON tells the linkage side which form inside the union a row belongs to.
                    entityNameInfo.put("PrimaryKeyHead", entity.getName());
                    entityNameInfo.put("FormName", subEntity.getName());
                    entityNameInfo.put("UnionFormName", entity.getName());
                    // 默认使用单表单布局
                    LinkageFormInfo linkageFormInfo =
                            createLinkageInfo(linkageContext, subEntity, JsonUtil.encodeToString(entityNameInfo),
                                    layoutInfoMap);
                    if (linkageFormInfo != null) {
                        // Keyed as union name, a colon, then the sub-entity name, for example
                        // "U1:orders", so several main sub-entities of one union each get their
                        // own entry.
                        linkageContext.addLinkageFormInfo(entity.getName() + ":" + subEntity.getName(),
                                linkageFormInfo);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the layout map holds no form numbers for the decoded entity number;
     * callers then register nothing for that entity.
     */
    private LinkageFormInfo createLinkageInfo(LinkageContext linkageContext, AbstractEntity entity,
            String primaryKeyHead, Map<String, List<String>> layoutInfoMap) {
        LinkageFormInfo linkageFormInfo = null;
        ERPCloudEntityAssociateName entityAssociateName =
                ERPCloudEntityAssociateName.decodeFormJson(entity.getAssociateName());
        String appId = entityAssociateName.getAppId();
        String entityNumber = entityAssociateName.getEntityNumber();
        String alias = entity.getName();
        List<String> formNumberList = layoutInfoMap.get(entityNumber);
        if (formNumberList != null) {
            linkageFormInfo = LinkageFormInfoHelper
                    .createLinkageFormInfo(appId, entityNumber, primaryKeyHead, formNumberList, true);
        }
        return linkageFormInfo;
    }

    /**
     * Uses the same selection rule as collectLinkageFormInfo, top-level single entities plus
     * parentless children of unions, so every entity number that method looks up is present; the
     * set drops duplicates when two entities share a form.
     */
    private Set<String> collectEntityNumber(List<AbstractEntity> entityList) {
        Set<String> entityNumberSet = new HashSet<>();
        for (AbstractEntity entity : entityList) {
            if (entity instanceof Entity && entity.getParentName() == null) {
                ERPCloudEntityAssociateName entityAssociateName =
                        ERPCloudEntityAssociateName.decodeFormJson(entity.getAssociateName());
                // 单表单
                entityNumberSet.add(entityAssociateName.getEntityNumber());
                continue;
            }
            if (entity instanceof UnionEntity) {
                // 多单据，找到子实体在每个表单下，都存在关联
                List<Entity> subEntities = ((UnionEntity) entity).getChildren();
                for (Entity subEntity : subEntities) {
                    // 获取主实体
                    if (subEntity.getParentName() != null) {
                        continue;
                    }
                    ERPCloudEntityAssociateName entityAssociateName =
                            ERPCloudEntityAssociateName.decodeFormJson(subEntity.getAssociateName());
                    entityNumberSet.add(entityAssociateName.getEntityNumber());
                }
            }
        }
        return entityNumberSet;
    }

    @Override public boolean supportEntityFixOnSchedule() {
        return true;
    }

    /**
     * Fills the source's cloud app path and entity title only while the stored title is blank, so
     * an existing title is kept; the entity's own title is then rebuilt from getEntityTitle on
     * every call.
     */
    @Override public void initEntityTitle(UserContext userContext, Entity entity, AbstractSource source) {
        if (StringUtils.isBlank(((ERPCloudEntitySource) source).getEntityTitle())) {
            ERPCloudEntityAssociateName entityAssociateName =
                    ERPCloudEntityAssociateName.decodeFormJson(entity.getAssociateName());
            String nodePath = entityAssociateName.getEntityPath();
            // Both values are decoded from the node path; the one named appNumber is passed to the
            // display-name lookup.
            String appId = ERPCloudEntityAssociateName.getAppId(nodePath);
            String appNumber = ERPCloudEntityAssociateName.getEntityNumber(nodePath);
            ((ERPCloudEntitySource) source).setCloudApp(IntegratedHelperImpl.getAppFullPath(appId));
            ((ERPCloudEntitySource) source).setEntityTitle(IntegratedHelperImpl.getEntityDisplayName(appNumber));
        }
        entity.setTitle(getEntityTitle(userContext, entity));
    }

    /**
     * Builds "<number label>:<number>,<name label>:<name>" with localised labels. A top-level
     * entity shows its entity number and form display name; a child entity shows its entry-entity
     * name, and its name comes from that entry's EntityType in the main entity's metadata.
     */
    @Override public String getEntityTitle(UserContext userContext, AbstractEntity entity) {

        ERPCloudEntityAssociateName entityAssociateName =
                ERPCloudEntityAssociateName.decodeFormJson(entity.getAssociateName());
        // 来源编码：[来源编码]， 来源名称：[来源名称]
        String entityNumberTitle = Messages.getMLS(userContext.getIi18nContext(), "sourceNumber", "来源编码",
                Messages.ProjectName.MSERVICE_ABI) + ":";
        String entityNameTitle =
                Messages.getMLS(userContext.getIi18nContext(), "sourceName", "来源名称", Messages.ProjectName.MSERVICE_ABI)
                        + ":";
        // Looked up once for the main entity number; for child entities it decides whether the
        // metadata lookup below runs at all.
        String entityDisplayName = IntegratedHelperImpl.getEntityDisplayName(entityAssociateName.getEntityNumber());
        if (entity.getParentName() == null) {
            entityNumberTitle += entityAssociateName.getEntityNumber();
            entityNameTitle += entityDisplayName;
        } else {
            if (entityDisplayName == null) {
                entityNumberTitle += entityAssociateName.getEntryEntityName();
                entityNameTitle += null;
            } else {
                String dataNumber = entityAssociateName.getEntryEntityName();
                MainEntityType dataEntityType =
                        EntityMetadataCache.getDataEntityType(entityAssociateName.getEntityNumber());
                // The map from getAllEntities is keyed by entity key, so the entry-entity name
                // selects the sub-entity type, and an absent key yields a null type.
                Map<String, EntityType> stringEntityTypeMap = dataEntityType.getAllEntities();
                EntityType entityType = stringEntityTypeMap.get(dataNumber);
                entityNumberTitle += dataNumber;
                entityNameTitle += entityType == null ? null : entityType.getDisplayName().getLocaleValue();
            }
        }
        return entityNumberTitle + "," + entityNameTitle;
    }

    /**
     * entityNumber may arrive either as an encoded associate name or as a raw node path; a decode
     * failure falls back to using it as the path. App permission is checked before any metadata is
     * read, and a failure is rethrown as an app-scoped data source exception.
     */
    @Override public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext,
            AbstractSource source, String entityNumber) throws AbstractSourceException {
        String nodePath;
        try {
            ERPCloudEntityAssociateName entityAssociateName =
                    ERPCloudEntityAssociateName.decodeFormJson(entityNumber);
            nodePath = entityAssociateName.getEntityPath();
        } catch (Exception ex) {
            // 无法解析时，直接作为节点路径使用
            nodePath = entityNumber;
        }
        String appId = ERPCloudEntityAssociateName.getAppId(nodePath);
        String appNumber = AppMetadataCache.getAppNumberById(appId);
        // When the app cache has no number for the id, the id itself is used for the permission
        // check and in the error.
        if (StringUtils.isBlank(appNumber)) {
            appNumber = appId;
        }
        // 校验应用权限
        try {
            AppUtil.checkAppPerm(appNumber);
        } catch (AbstractException e) {
            throw AppErrorDataSourceException.getAppException(e, appNumber);
        }
        // The parameter is reassigned here: from now on entityNumber holds the plain entity number
        // taken from the node path, not the input string.
        entityNumber = ERPCloudEntityAssociateName.getEntityNumber(nodePath);
        // getQingMeta also runs the registered meta processors, so the design object built below
        // already reflects their changes.
        QingMeta meta = getQingMeta(appId, entityNumber, userContext);
        DesignObjectBuilder designObjectBuilder = new DesignObjectBuilder();
        DesigntimeDataObject designtimeDataObject = designObjectBuilder
                .buildDesigntimeDataObject(meta, source, nodePath, entityNumber);
        //  设置自定义处理器的实体类型
        for (Entity entity : designtimeDataObject.getEntities()) {
            // The type marker set here is what fixEntityType later copies from the live entity
            // onto stored local entities.
            if (existProcessorForEntity(entity.getAssociateName())) {
                // 如果存在自定义处理器的实体，设置为带后处理器的实体
                entity.setErpCloudEntityType(ERPCloudEntityType.WITH_POST_PROCESSOR_ENTITY.name());
            }
        }
        return designtimeDataObject;
    }

    /**
     * 自定义处理QingMeta
     */
    private void customProcessQingMeta(String entityNumber, QingMeta meta) {
        ExtensionConfig config = new ExtensionConfig(IQingTableMetaProcessor.class);
        ExtensionLoader<IQingTableMetaProcessor> extensionLoader = ExtensionLoader.getExtensionLoader(config);
        List<IQingTableMetaProcessor> tableMetaProcessors =
                extensionLoader.getExtensions(new String[]{"QING_ENTITY", entityNumber});
        Map<String, Object> contextData = new HashMap<>();
        // 主题建模场景
        contextData.put("scene", Scene.SUBJECT.name());
        TableMetaKey metaKey = new TableMetaKey(entityNumber, contextData);
        IQingTableMetaProcessor groupProcessor = new EntityTableMetaProcessorGroup(tableMetaProcessors);
        try {
            groupProcessor.processTableMeta(new TableMetaObject(meta, metaKey));
        } finally {
            groupProcessor.dispose();
        }
    }

    /**
     * Only writers implementing IQsDataSourceClosable can take the listener; for any other writer
     * the call does nothing. The listener is built with the runtime entity and is registered to
     * run before the writer closes.
     */
    public void addDataSourceCloseListener(IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity) {
        if (!(dataSourceWriter instanceof IQsDataSourceClosable)) {
            return;
        }
        IQsDataSourceClosable dataSourceClosable = (IQsDataSourceClosable) dataSourceWriter;
        dataSourceClosable.addBeforeCloseListener(new DataSourceCloseListener(runtimeEntity));
    }

    /**
     * Returns "" when the filters can never match and null once rows are written, so neither
     * result carries data. Persistence, source and interrupt exceptions pass through unchanged;
     * any other exception is reported as EntityMySQLMoreThan61TableException when the query joins
     * more than 61 tables on MySQL, else as ERPEntityParseException.
     */
    @Override public String extractData(UserContext userContext, IDataSourceWriter dataSourceWriter,
        RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor)
        throws DataSourcePersistenceException, AbstractSourceException, InterruptedException {
        TraceSpan traceSpan = null;
        DataSet dataSet = null;
        IQingTableRowDataProcessor rowDataProcessor = null;
        try {
            traceSpan = TracerUtil
                .create(String.format(Messages.getMLS(userContext, "businessEntityTableGetData", "业务实体数据表[%s]取数",
                    Messages.ProjectName.MSERVICE_ABI), runtimeEntity.getAlias()));
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".extractData");
            traceSpan.addAttribute(Messages
                .getMLS(userContext, "entityTableName", "数据表名", Messages.ProjectName.MSERVICE_ABI),
                runtimeEntity.getName());
            traceSpan.addAttribute(Messages.getMLS(userContext, "entityTableAliasName", "数据表别名",
                Messages.ProjectName.MSERVICE_ABI), runtimeEntity.getAlias());

            // getQueryListParameter reads the runtime entity's pushdown filter, so filters are
            // initialised before the query is built.
            RuntimeFilterUtil.Prediction prediction = new RuntimeFilterUtil.Prediction();
            runtimeEntity.initFilter(ERPCloudEntityCompareFilter.class, ERPCloudEntityLogicalFilter.class, prediction);
            if (prediction.isAlwaysFalse()) {
                return "";
            }
            LogUtil.info("[Extract data] begin query entity, name is " + runtimeEntity.getName() + ", alias is "
                    + runtimeEntity.getAlias());

            // This overload passes -1, so extraction reads every matching row with no top-row cap.
            dataSet = queryEntity(userContext, runtimeEntity);

            LogUtil.info("[Extract data] end query entity, name is " + runtimeEntity.getName() + ", alias is "
                    + runtimeEntity.getAlias());
            // Rows flow from the DataSet wrapper through the handler, which applies the
            // row-processor group, into WriteRowDataCallBack, which holds the writer and the
            // progress processor.
            IQingUniteDataSet ds = new COSMICEntityDataSet(dataSet);
            WriteRowDataCallBack callBack = new WriteRowDataCallBack(dataSourceWriter, runtimeEntity, progressProcessor);
            // Loading under the extract extension name also puts isExtractMode into every
            // processor's context.
            rowDataProcessor = getTableDataProcessor("QING_ENTITY_DATA_EXTRACT", runtimeEntity);
            // 将后处理器中的Parquet转换器设置到抽取上下文
            wireAfterRowsProcessedCallback(callBack, rowDataProcessor, runtimeEntity);
            COSMICQingDataSetHandler dataSetHandler =
                    new COSMICQingDataSetHandler(rowDataProcessor, callBack);
            dataSetHandler.processDataSet(runtimeEntity, ds);
        } catch (DataSourcePersistenceException e) {
            throw e;
        } catch (AbstractSourceException e) {
            throw e;
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            // Before reporting the failure, checks whether the entity's query joins more than 61
            // tables on MySQL, using a separate domain instance.
            try {
                ERPCloudEntitySourceDomain cloudEntitySourceDomain = new ERPCloudEntitySourceDomain();
                Entity entity = (Entity) (runtimeEntity.getOrinalEntity());
                boolean isOk = cloudEntitySourceDomain.isOkForMySQLMoreThan61Tables(userContext, entity,
                        runtimeEntity.getSource());
                if (!isOk) {
                    throw new EntityMySQLMoreThan61TableException(e);
                }
            } catch (EntityMySQLMoreThan61TableException tooManyTablesException) {
                throw tooManyTablesException;
            } catch (Exception checkException) {
                String erpEntityParseErrorMsg = Messages.getMLS(userContext, "erpEntityParseExceptionMsg",
                        "实体解析异常。", Messages.ProjectName.MSERVICE_ABI);
                throw new ERPEntityParseException(erpEntityParseErrorMsg, checkException);
            }
            String erpEntityParseErrorMsg =
                    Messages.getMLS(userContext, "erpEntityParseExceptionMsg", "实体解析异常。",
                            Messages.ProjectName.MSERVICE_ABI);
            throw new ERPEntityParseException(erpEntityParseErrorMsg, e);
        } finally {
            // Cleanup runs in this order: processor group, then data set, then trace span; the
            // null checks cover an early return or a failure before a resource was created.
            if (null != rowDataProcessor) {
                rowDataProcessor.dispose();
            }
            if (dataSet != null) {
                dataSet.close();
            }
            TracerUtil.close(traceSpan);
        }
        return null;
    }

    // 联合实体中的白名单字段即使不存在也不删除
    @Override protected boolean isNeedRemoveNotExistedProperty(Entity local, Property notExistProp) {
        // For a union unit entity a missing property is kept only when its name is on the white
        // list; every other entity drops all missing properties.
        if (local.isUnionUnitEntity()) {
            return !CustomPropertyWhitePaper.isInWhitePaper(notExistProp.getName());
        }
        return true;
    }

    /**
     * 若后处理器组中存在ParquetTransformer，则设置到运行时实体的抽取上下文
     *
     * @param callBack WriteRowDataCallBack
     * @param rowDataProcessor IQingTableRowDataProcessor
     * @param runtimeEntity RuntimeEntity
     */
    private void wireAfterRowsProcessedCallback(WriteRowDataCallBack callBack,
            IQingTableRowDataProcessor rowDataProcessor, RuntimeEntity runtimeEntity) {
        // Does nothing unless the processor is the group type and the runtime entity carries an
        // extraction context; at most one transformer is set.
        if (!(rowDataProcessor instanceof EntityTableDataProcessorGroup)) {
            return;
        }
        EntityExtractContext extractContext = runtimeEntity.getEntityExtractContext();
        if (extractContext == null) {
            return;
        }

        EntityTableDataProcessorGroup processorGroup = (EntityTableDataProcessorGroup) rowDataProcessor;
        IParquetTransformer parquetTransformer = findParquetTransformer(processorGroup);
        if (parquetTransformer != null) {
            extractContext.setParquetTransformer(parquetTransformer);
        }
    }

    /**
     * 从后处理器组中查找ParquetTransformer
     *
     * @param processorGroup EntityTableDataProcessorGroup
     * @return IParquetTransformer 或 null
     */
    private IParquetTransformer findParquetTransformer(EntityTableDataProcessorGroup processorGroup) {
        // Returns the first processor in list order that also implements IParquetTransformer;
        // later ones are ignored, and a null list yields null.
        List<IQingTableRowDataProcessor> processors = processorGroup.getProcessorList();
        if (processors == null) {
            return null;
        }
        for (IQingTableRowDataProcessor processor : processors) {
            // 判断是否为 ParquetTransformer 的实例
            if (processor instanceof IParquetTransformer) {
                return (IParquetTransformer) processor;
            }
        }
        return null;
    }

    /**
     * The extension name picks which processors are loaded, "QING_ENTITY_DATA_EXTRACT" or
     * "QING_ENTITY_DATA_PREVIEW" in this class, with the entity number as the second key.
     * prepareParamDatas hands every processor the runtime entity, entity number, app id and scene;
     * the caller owns the returned group and disposes it in finally.
     */
    private IQingTableRowDataProcessor getTableDataProcessor(String localQingExtensionName,
            RuntimeEntity runtimeEntity) {
        //  获取扩展类 采用复合模式
        ERPCloudEntityAssociateName entityAssociateName =
                ERPCloudEntityAssociateName.decodeFormJson(runtimeEntity.getAssociateName());
        ExtensionLoader<IQingTableRowDataProcessor> loader =
                ExtensionLoader.getExtensionLoader(new ExtensionConfig(IQingTableRowDataProcessor.class));
        List<IQingTableRowDataProcessor> processors =
                loader.getExtensions(new String[]{localQingExtensionName, entityAssociateName.getEntityNumber()});
        IQingTableRowDataProcessor processorGroup = new EntityTableDataProcessorGroup(processors);
        Map<String, Object> dataContext = new HashMap<>();
        dataContext.put(ProcessorParamName.RUNTIME_ENTITY, runtimeEntity);
        dataContext.put(ProcessorParamName.ENTITY_NUMBER, entityAssociateName.getEntityNumber());
        dataContext.put(ProcessorParamName.APPID, entityAssociateName.getAppId());
        dataContext.put(ProcessorParamName.PROCESS_SCENE, Scene.SUBJECT);
        // Only the extract name adds isExtractMode, so preview processors see no such key at all.
        if ("QING_ENTITY_DATA_EXTRACT".equals(localQingExtensionName)) {
            dataContext.put(ProcessorParamName.IS_EXTRACT_MODE, Boolean.TRUE);
        }
        processorGroup.prepareParamDatas(dataContext);
        return processorGroup;
    }

    /**
     * Unlike extraction, table existence is checked first and only rows for display are gathered
     * into result by DataPreviewCallBack. The returned model also carries the OQL text, the text
     * of any filter that could not be pushed down, and the handler's warning.
     */
    @Override public PreviewDataModel getPreviewData(UserContext userContext, RuntimeEntity runtimeEntity,
            int rows) throws AbstractSourceException {

        // 预览时先检查实体是否存在
        checkEntityExist(userContext, runtimeEntity);

        //  声明数据集合和数据集
        List<Object[]> result = new ArrayList<>();
        DataSet dataSet = null;
        IQingTableRowDataProcessor rowDataProcessor = null;
        String sql = "";
        COSMICQingDataSetHandler dataSetHandler = null;
        try {
            RuntimeFilterUtil.Prediction prediction = new RuntimeFilterUtil.Prediction();
            runtimeEntity.initFilter(ERPCloudEntityCompareFilter.class, ERPCloudEntityLogicalFilter.class, prediction);
            if (prediction.isAlwaysFalse()) {
                return new PreviewDataModel(result);
            }
            try {
                // Example: rows = 100 with no unpushdownable filter queries the top 100 rows; with
                // such a filter, -1 fetches everything, while the callback is still given 100.
                int queryRows = rows;
                IRuntimeFilter unPushdownFilter = runtimeEntity.getUnPushdownableFilter();
                if (unPushdownFilter != null) {
                    // 有非下推过滤条件，需要取全部数据（前若干条数据可能无法满足过滤条件，影响预览数据）
                    queryRows = -1;
                }
                // Query and OQL failures are caught just around these calls and wrapped before any
                // row processing starts.
                dataSet = queryEntity(userContext, runtimeEntity, queryRows);
                // 生成用于预览展示的OQL
                sql = createEntityOql(runtimeEntity, queryRows);
            } catch (Exception e) {
                String erpEntityParseErrorMsg = Messages.getMLS(userContext, "erpEntityParseExceptionMsg",
                    "实体解析异常。", Messages.ProjectName.MSERVICE_ABI);
                throw new ERPEntityParseException(erpEntityParseErrorMsg, e);
            }
            // The preview extension name is used, so processors see no isExtractMode key here.
            rowDataProcessor = getTableDataProcessor("QING_ENTITY_DATA_PREVIEW", runtimeEntity);
            IRowDataHandleCallBack callBack = new DataPreviewCallBack(runtimeEntity, rows, result);
            COSMICEntityDataSet cosmicEntityDataSet = new COSMICEntityDataSet(dataSet);
            dataSetHandler = new COSMICQingDataSetHandler(
                    rowDataProcessor, callBack);
            dataSetHandler.processDataSet(runtimeEntity, cosmicEntityDataSet);
        } catch (AbstractSourceException e) {
            throw e;
        } catch (Exception e) {
            String erpEntityParseErrorMsg =
                    Messages.getMLS(userContext, "erpEntityParseExceptionMsg", "实体解析异常。",
                            Messages.ProjectName.MSERVICE_ABI);
            throw new ERPEntityParseException(erpEntityParseErrorMsg, e);
        } finally {
            if (null != rowDataProcessor) {
                rowDataProcessor.dispose();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // Read after the resources are released; it is the same filter that chose queryRows above.
        IRuntimeFilter unPushdownFilter = runtimeEntity.getUnPushdownableFilter();
        String unPushdownFilterContent = "";
        if (null != unPushdownFilter) {
            unPushdownFilterContent = unPushdownFilter.getUnpushdownFilterExpress();
        }
        PreviewDataModel previewDataModel = new PreviewDataModel(result);
        previewDataModel.setSqlContent(sql);
        previewDataModel.setUnPushdownFilterContent(unPushdownFilterContent);
        previewDataModel.setWarmingMessage(null == dataSetHandler ? null : dataSetHandler.getWarningMsg());
        return previewDataModel;
    }

    // 实体不存在，则无法取出预览数据，报错提示
    private void checkEntityExist(UserContext userContext, RuntimeEntity runtimeEntity)
        throws EntityNotExistException {
        // Only the TABLENOTEXIST state blocks preview; entities in any other error state go on to
        // the query.
        if (EntityErrorHelper.getErrorState(runtimeEntity.getOrinalEntity()) == EntityErrorState.TABLENOTEXIST) {
            String msg =
                Messages.getMLS(userContext, "table.not.exist", "表不存在",
                    Messages.ProjectName.MSERVICE_ABI);
            throw new EntityNotExistException(msg);
        }
    }

    @Override public void checkEntityPermission(UserContext userContext, Entity entity,
            String owner) throws NoEntityPermissionException, EntityPermissionServiceException {
        // The user id is parsed from the context string, so a non-numeric id throws
        // NumberFormatException before any permission lookup.
        long userId = Long.parseLong(userContext.getUserId());
        ERPCloudEntityAssociateName entityAssociateName =
                ERPCloudEntityAssociateName.decodeFormJson(entity.getAssociateName());
        String appId = entityAssociateName.getAppId();
        String entityNumber = entityAssociateName.getEntityNumber();
        boolean hasPermission = false;
        // A failing service call becomes EntityPermissionServiceException and a false answer
        // becomes NoEntityPermissionException; both carry the readable path from
        // getEntityFullPathName, which falls back to the entity alias.
        try {
            hasPermission = QingServiceHelper.hasPermission(userId, appId, entityNumber);
        } catch (Exception e) {
            String entityFullPathName = getEntityFullPathName(entityAssociateName, entity.getAlias());
            EntityPermissionServiceException ex = new EntityPermissionServiceException(e.getMessage());
            ex.setEntityFullPath(entityFullPathName);
            throw ex;
        }
        if (!hasPermission) {
            String entityFullPathName = getEntityFullPathName(entityAssociateName, entity.getAlias());
            // 用户“$param1”没有实体（$param2）的查看权限，请联系管理员。
            String messageMls =
                    Messages.getMLS(userContext, "NoEntityPermission", "用户“$param1”没有实体（$param2）的查看权限，请联系管理员。",
                            Messages.ProjectName.MSERVICE_ABI);
            // Plain text replacement: $param1 gets the current user name and $param2 the full
            // path, for example a "cloud/app/form" style string or the alias.
            String noEntityPermissionMessage = messageMls
                    .replace("$param1", userContext.getSystemVarStringValue(SystemVarType.USER_NAME))
                    .replace("$param2", entityFullPathName);

            NoEntityPermissionException ex = new NoEntityPermissionException(noEntityPermissionMessage);
            ex.setEntityFullPath(entityFullPathName);
            throw ex;
        }

    }

    @Override public void checkSupportQingAnalysis(UserContext userContext, Entity entity)
            throws EntityNotSupportAnalysisException {
        ERPCloudEntityAssociateName entityAssociateName =
                ERPCloudEntityAssociateName.decodeFormJson(entity.getAssociateName());
        // The value checked is the decoded entity number of the main form, so every entry of one
        // form gets the same answer.
        String entryEntityName = entityAssociateName.getEntityNumber();
        boolean support = QingServiceHelper.isSupportQingAnalysis(entryEntityName);
        if (!support) {
            String entityFullPathName = getEntityFullPathName(entityAssociateName, entity.getAlias());
            // 实体（%s）未开启“支持轻分析”设置项，请在开发平台的对应表单中进行设置。
            String notSupportQingAnalysisMessage = String.format(
                    Messages.getMLS(userContext, "entityNotSupportQingAnalysis",
                            "实体（%s）未开启“支持轻分析”设置项，请在开发平台的对应表单中进行设置。",
                            Messages.ProjectName.MSERVICE_ABI),
                    entityFullPathName);
            // The exception carries the full path separately from the formatted message so callers
            // can read the path without parsing text.
            EntityNotSupportAnalysisException ex = new EntityNotSupportAnalysisException(notSupportQingAnalysisMessage);
            ex.setEntityFullPath(entityFullPathName);
            throw ex;
        }
    }

    /**
     * 获取实体的所有字段名称（包括不支持轻分析的字段）
     * 用于在字段不在白名单时的处理
     *
     * @param entity ERPCloudEntity
     * @param userContext User Context
     * @return 所有字段名称集合，如果获取失败返回null
     */
    protected  Set<String> getAllFieldNamesIncludingUnsupported(Entity entity,
            UserContext userContext) {
        // Goes through the same getQingMeta path as design time, so meta processors have already
        // run and the set holds every column key they left. Missing meta, missing columns or any
        // exception all yield null rather than an error, so callers must treat null as unknown.
        try {
            ERPCloudEntityAssociateName entityAssociateName =
                    ERPCloudEntityAssociateName.decodeFormJson(entity.getAssociateName());
            String entityNumber = entityAssociateName.getEntityNumber();
            String appId = entityAssociateName.getAppId();
            QingMeta meta = getQingMeta(appId, entityNumber, userContext);

            if (meta == null || meta.getColumns() == null) {
                return null;
            }

            // 收集QingMeta中所有字段的key
            Set<String> allFieldNames = new HashSet<>(meta.getColumns().size());
            for (Field field : meta.getColumns()) {
                allFieldNames.add(field.getKey());
            }
            return allFieldNames;
        } catch (Exception e) {
            // 如果获取失败，记录日志并返回null（不抛出异常，避免影响正常流程）
            LogUtil.warn("Failed to get all field names for entity: " + entity.getAssociateName() + ", "
                    + e.getMessage());
            return null;
        }
    }
    @Override public long getDataCount(UserContext userContext, RuntimeEntity runtimeEntity)
            throws AbstractSourceException {
        try {
            // Chooses a counting route: an always-false filter gives 0 without querying; when some
            // filter cannot be pushed into the ORM query, or the entity has a post processor,
            // countByDataSetTraversal is used, since the ORM query only receives the pushdown
            // filter; otherwise countByOrm runs the extraction query parameters with no row cap.
            RuntimeFilterUtil.Prediction prediction = new RuntimeFilterUtil.Prediction();
            runtimeEntity.initFilter(ERPCloudEntityCompareFilter.class, ERPCloudEntityLogicalFilter.class, prediction);
            if (prediction.isAlwaysFalse()) {
                return 0;
            }
            if (runtimeEntity.getUnPushdownableFilter() != null
                    || existProcessorForEntity(runtimeEntity.getAssociateName())) {
                return countByDataSetTraversal(userContext, runtimeEntity);
            }
            return countByOrm(userContext, runtimeEntity);
        } catch (Exception e) {
            String erpEntityParseErrorMsg =
                    Messages.getMLS(userContext, "erpEntityParseExceptionMsg", "实体解析异常。",
                            Messages.ProjectName.MSERVICE_ABI);
            throw new ERPEntityParseException(erpEntityParseErrorMsg, e);
        }
    }

    private long countByDataSetTraversal(UserContext userContext, RuntimeEntity runtimeEntity) throws Exception {
        DataSet dataSet = queryEntity(userContext, runtimeEntity);
        IQingTableRowDataProcessor rowDataProcessor = getTableDataProcessor("QING_ENTITY_DATA_PREVIEW", runtimeEntity);
        long[] count = {0};
        try {
            new COSMICQingDataSetHandler(rowDataProcessor, row -> ++count[0] > 0)
                    .processDataSet(runtimeEntity, new COSMICEntityDataSet(dataSet));
        } finally {
            rowDataProcessor.dispose();
            dataSet.close();
        }
        return count[0];
    }

    /**
     *  判断实体是否存在后处理器
     * @param associateName 实体关联名
     * @return 是否存在后处理器
     */
    private boolean existProcessorForEntity(String associateName) {
        // All three decoded parts, including the entry-entity name, go to the factory, so the
        // answer can differ between entries of one form.
        ERPCloudEntityAssociateName entityAssociateName = ERPCloudEntityAssociateName.decodeFormJson(associateName);
        String appId = entityAssociateName.getAppId();
        String entityNumber = entityAssociateName.getEntityNumber();
        String entryEntityName = entityAssociateName.getEntryEntityName();
        return EntityPostProcessorFactory.existProcessorForEntity(appId, entityNumber, entryEntityName);
    }

    private long countByOrm(UserContext userContext, RuntimeEntity runtimeEntity) {
        // -1 means the count query carries no top-row limit.
        QueryListParameter queryListParameter = getQueryListParameter(runtimeEntity, -1);
        return QingServiceHelper.countByOrm(userContext, queryListParameter);
    }

    @Override protected boolean isDataFieldUnique(UserContext userContext, RuntimeEntity runtimeEntity,
            RuntimeProperty fieldName) throws AbstractSourceException {
        // A field counts as unique only when the main entity metadata resolves its associate name
        // to a simple property flagged as primary key; collection properties and names that
        // resolve to neither kind return false.
        ERPCloudEntityAssociateName entityAssociateName = ERPCloudEntityAssociateName
                .decodeFormJson(runtimeEntity.getAssociateName());
        String entityNumber = entityAssociateName.getEntityNumber();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty entityProperty = mainEntityType.findProperty(fieldName.getAssociateName());
        if (entityProperty instanceof ICollectionProperty) {
            return false;
        }

        if (entityProperty instanceof ISimpleProperty) {
            return ((ISimpleProperty) entityProperty).isPrimaryKey();
        }
        return false;
    }

    @Override public RuntimeEntity newRuntimeEntity(AbstractEntity designtimeDataObject,
            Map<String, AbstractEntity> entityMap, Set<String> whitePropertySet, AbstractSource source,
            UserContext userContext, String ownerId) {
        // Union design objects become BizUnionRuntimeEntity and skip the root lookup entirely.
        BizRuntimeEntity runtimeEntity;
        // 联合统一体
        if (designtimeDataObject.isUnion()) {
            return new BizUnionRuntimeEntity((UnionEntity) designtimeDataObject, whitePropertySet, source, userContext,
                    ownerId);
        } else {
            runtimeEntity =
                    new BizRuntimeEntity(designtimeDataObject, whitePropertySet, source, userContext, ownerId);
            // Without an entity map no root associate name is set; with one, the root is found by
            // walking parent names upward.
            if (null != entityMap) {
                Entity topParent = getTopParent(designtimeDataObject, entityMap);
                runtimeEntity.setRootEntityAssociateName(topParent.getAssociateName());
            }
        }
        return runtimeEntity;
    }

    @Override public void checkSourceLegality(UserContext userContext, AbstractSource source,
            List<Entity> entityArrayList, AbstractDataSourceDomain domain) {
        // Never throws for an app failure: each failing entity gets DATA_CENTER_APP_ERROR attached
        // as its error info and the loop goes on with the next entity.
        if (CollectionUtils.isEmpty(entityArrayList)) {
            return;
        }
        for (Entity entity : entityArrayList) {
            ERPCloudEntityAssociateName entityAssociateName =
                    ERPCloudEntityAssociateName.decodeFormJson(entity.getAssociateName());
            String appId = entityAssociateName.getAppId();
            String appNumber = AppMetadataCache.getAppNumberById(appId);
            if (StringUtils.isBlank(appNumber)) {
                appNumber = appId;
            }
            try {
                AppUtil.checkAppPerm(appNumber);
            } catch (AbstractException e) {
                setEntityErrorState(userContext, entity, EntityErrorState.DATA_CENTER_APP_ERROR,
                        AppErrorDataSourceException.getAppException(e, appNumber));
            }
        }
    }

    private void setEntityErrorState(UserContext userContext, Entity entity, EntityErrorState errorState,
            AppErrorDataSourceException e) {
        // Copies the exception's code and message plus the entity name into a new EntityErrorInfo
        // that replaces whatever error info the entity held.
        EntityErrorInfo entityErrorInfo = new EntityErrorInfo(errorState);
        entityErrorInfo.setErrorCode(e.getErrorCode());
        entityErrorInfo.setErrorDesc(e.getMessage());
        entityErrorInfo.setEntityName(entity.getName());
        entity.setErrorInfo(entityErrorInfo);
    }

    /**
     * Follows parent names through the map until a name has no parent or is absent. Example: C
     * with parent B, B with parent A, A with none returns A; if B is missing from the map, C
     * itself is returned. Every entity on the chain is cast to Entity.
     */
    private Entity getTopParent(AbstractEntity designtimeDataObject, Map<String, AbstractEntity> entityMap) {
        String parentName = designtimeDataObject.getParentName();
        Entity parent = (Entity) designtimeDataObject;
        while (null != parentName) {
            Entity temp = (Entity) entityMap.get(parentName);
            if (null == temp) {
                break;
            }
            parentName = temp.getParentName();
            parent = temp;
        }
        return parent;
    }

    private String getEntityFullPathName(ERPCloudEntityAssociateName entityAssociateName, String defaultPath) {
        // The separator used to split the stored entity path; the output joins parts with "/".
        char SPLIT_CHAR = 0x001;
        String SPLIT_STRING = "/";
        String nodePath = entityAssociateName.getEntityPath();
        String[] nodePaths = StringUtils.split(nodePath, SPLIT_CHAR);
        // At least three path segments are needed, read as cloud id, app id and entity number; a
        // shorter path returns defaultPath, which every caller here sets to the entity alias.
        if (nodePaths != null && nodePaths.length > 2) {
            String cloudId = nodePaths[0];
            String appId = nodePaths[1];
            String entityNumber = nodePaths[2];

            try {
                return IntegratedHelperImpl.getCloudNameById(cloudId) + SPLIT_STRING + IntegratedHelperImpl
                        .getAppNameById(appId) + SPLIT_STRING + IntegratedHelper.queryFormDisplayName(entityNumber);
            } catch (IntegratedRuntimeException e) {
                LogUtil.error("获取权限路径信息出错：" + e.getMessage(), e);
                return defaultPath;
            }
        } else {
            return defaultPath;
        }
    }

    /**
     * Delegates with -1, the no-limit value.
     */
    private DataSet queryEntity(UserContext userContext, RuntimeEntity runtimeEntity)
            throws NoEntityPermissionException {
        return queryEntity(userContext, runtimeEntity, -1);
    }

    private DataSet queryEntity(UserContext userContext, RuntimeEntity runtimeEntity, int topRows) {
        // A fresh query parameter object is built on each call, so preview's query and OQL text
        // each get their own.
        QueryListParameter queryListParameter = getQueryListParameter(runtimeEntity, topRows);
        return QingServiceHelper.queryList(userContext, queryListParameter);
    }

    /**
     * Text form of the query for display: the select list is left out when blank, filters are
     * joined with AND using each QFilter's text form, and ORDER BY is added when order fields
     * exist.
     */
    private String createEntityOql(RuntimeEntity runtimeEntity,int topRows) {
        QueryListParameter queryListParameter = getQueryListParameter(runtimeEntity, topRows);
        String entityName = queryListParameter.getEntityName();
        String selectFields = queryListParameter.getSelectFields();
        QFilter[] filters = queryListParameter.getFilters();
        String orderBys = queryListParameter.getOrderBys();
        StringBuilder entityOql = new StringBuilder(128);

        entityOql.append("SELECT");
        if (StringUtils.isNoneBlank(selectFields)) {
            entityOql.append(" ").append(selectFields);
        }
        entityOql.append(" FROM ").append(" ").append(entityName);

        if (filters != null && filters.length > 0) {
            entityOql.append(" WHERE ");
            for (int i = 0, n = filters.length; i < n; i++) {
                if (i > 0) {
                    entityOql.append(" AND ");
                }
                QFilter qfilter = filters[i];
                if (qfilter != null) {
                    // A filter with nested filters is wrapped in parentheses so its inner
                    // conditions stay grouped against the AND joins.
                    boolean multi = qfilter.getNests(false).size() > 0;
                    if (multi) {
                        entityOql.append('(');
                    }
                    entityOql.append(" ").append(qfilter);
                    if (multi) {
                        entityOql.append(')');
                    }
                } else {
                    // A null slot in the filter array is written as NULL so the AND chain keeps
                    // one term per slot.
                    entityOql.append(" NULL ");
                }
            }

        }
        if (orderBys != null && orderBys.length() > 0) {
            entityOql.append(" ORDER BY").append(" ").append(orderBys);
        }
        return entityOql.toString();
    }

    /**
     * 解析可用实体的JSON数据，构建节点树
     *
     * @param nodePaths 上级节点路径
     * @param root 父节点
     * @param jsonElement JsonElement
     * @param isNotQingAnalysis 不支持轻分析的实体
     */
    private void parseUsableEntityNode(List<String> nodePaths, FolderNode root,
            JsonElement jsonElement, Set<String> isNotQingAnalysis) {
        // Input that is not an array adds nothing. Each item's id is appended to a copy of the
        // parent path, so siblings never share a list. Example: cloud "c1", app "a1", entity "e1"
        // gives path [c1, a1, e1], encoded into the node name by createEntityPath, with the
        // display name taken from "name" or else the id.
        if (jsonElement.isJsonArray()) {
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            for (int cloudIndex = 0; cloudIndex < jsonArray.size(); cloudIndex++) {
                JsonObject jsonObject = jsonArray.get(cloudIndex).getAsJsonObject();
                String id = jsonObject.get("id").getAsString();
                String name = jsonObject.has("name") ? jsonObject.get("name").getAsString() : id;
                List<String> newNodePaths = new ArrayList<>(nodePaths);
                newNodePaths.add(id);

                AbstractNode node;
                // 是否存在子节点
                if (jsonObject.has("children")) {
                    JsonElement children = jsonObject.get("children");
                    FolderNode folderNode = new FolderNode();
                    // Children are parsed into a detached folder first so that an empty result can
                    // be dropped without ever reaching root.
                    parseUsableEntityNode(newNodePaths, folderNode, children, isNotQingAnalysis);
                    //  移除空文件夹
                    if (folderNode.getChildCount() == 0) {
                        continue;
                    }
                    node = folderNode;

                } else {
                    // 不支持轻分析，过滤掉
                    if (isNotQingAnalysis.contains(id)) {
                        continue;
                    }

                    node = new LeafNode();

                    // A leaf takes the last element of its parent path as app id, so leaves are
                    // expected to sit below an app node.
                    String appId = nodePaths.get(nodePaths.size() - 1);
                    // The entity id is passed as both the entity number and the entry-entity name
                    // in this lookup.
                    if (EntityPostProcessorFactory.existProcessorForEntity(appId, id, id)) {
                        // 如果是后处理器的实体类型，设置为带后处理器的实体
                        ((LeafNode) node).setType(ERPCloudEntityType.WITH_POST_PROCESSOR_ENTITY.name().toLowerCase());
                    } else {
                        ((LeafNode) node).setType(ERPCloudEntityType.ENTITY.name().toLowerCase());
                    }
                }
                // The node name holds the encoded full path, while the comment info keeps only the
                // bare id.
                node.setName(ERPCloudEntityAssociateName.createEntityPath(newNodePaths));
                node.setDisplayName(name);
                node.setCommentInfo(id);
                root.addChild(node);
            }
        }
    }

    @Override public AbstractSingleDataSourceVisitor createEntityExtractModelDataSourceVisitor(
            AbstractEntity abstractEntity, DSMetaEntity dsMetaEntity, AbstractSingleDataSourceVisitor dataSourceVisitor) {
        // The entity is cast to Entity, so this visitor is built only for single entities.
        return new ERPCloudEntitySourceVisitor((Entity) abstractEntity, dsMetaEntity, dataSourceVisitor);
    }

    /**
     * 修复实体模型--抽取模式
     *
     * @param entity entity
     * @param dsMetaEntity dsMetaEntity
     * @param metaInfo metaInfo
     */
    @Override public void fixRuntimeExtractModeDSMetaEntity(final AbstractEntity entity,
            final DSMetaEntity dsMetaEntity, final MetaInfo metaInfo) {
        // 抽取模式不保存subViews字段，取数时需要还原
        List<DSMetaEntitySubView> subViews = metaInfo.getSubViews();
        // When metaInfo saved no sub-views nothing is restored, and the view items are left
        // unchanged as well.
        if (null == subViews) {
            return;
        }
        // Properties are indexed by name so field items in the restored sub-views can be matched
        // to them.
        Map<String, DSMetaProperty> propertyMap = MapUtils
                .collectionToMap(dsMetaEntity.getProperties(), new MapUtils.IMapKeySelector<DSMetaProperty>() {
                    @Override public String getKey(DSMetaProperty dsMetaProperty) {
                        return dsMetaProperty.getName();
                    }
                });
        for (DSMetaEntitySubView subView : subViews) {
            // Only sub-views of type 1 are restored into the entity; all other types are left out.
            if (subView.getSubViewType() != 1) {
                continue;
            }
            dsMetaEntity.getSubViews().add(subView);
            if (null != subView.getViewItems()) {
                for (AbstractDSViewItem viewItem : subView.getViewItems()) {
                    // Each view item is cast to DSMetaFieldItem, and the property of the same name
                    // is shown again by clearing its hide flag.
                    DSMetaFieldItem fieldItem = (DSMetaFieldItem) viewItem;
                    DSMetaProperty dsMetaProperty = propertyMap.get(fieldItem.getName());
                    if (null != dsMetaProperty) {
                        dsMetaProperty.setHide(false);
                    }
                }
            }
        }
        // View items are copied over after the sub-view loop so they come straight from the saved
        // meta info.
        dsMetaEntity.setViewItems(metaInfo.getViewItems());
    }

    @Override public void fixEntityExtension(UserContext userContext, Entity local,
            DesigntimeDataObject designtimeDataObject) {
        // Finds the entity with the same associate name in the design object built from live
        // metadata.
        Entity myLiveEntity = designtimeDataObject.getEntityByAssosiateName(local.getAssociateName());
        if (null == myLiveEntity) {
            //  这里必须设置可用的ExtensionProvider  否则会导致空指针异常
            local.setExtensionProvider(new ErpEntityExtensionProvider(new ErpCloudEntityExtension()));
            LogUtil.warn("entity not exit :" + local.getAssociateName() + ", from :" + designtimeDataObject.getName());
            return;
        }
        ErpCloudEntityExtension extension =
                (ErpCloudEntityExtension) myLiveEntity.getExtension(ErpCloudEntityExtension.class);
        // The local entity gets the result of makeCopy rather than the live extension object
        // itself.
        ErpCloudEntityExtension extensionCopy = extension.makeCopy();
        local.setExtensionProvider(new ErpEntityExtensionProvider(extensionCopy));
    }

    /**
     * 设置实体类型
     * @param local 本地实体
     * @param live  目前存活的远程实体
     */
    @Override public void fixEntityType(Entity local, Entity live) {
        // Copies the type string, such as WITH_POST_PROCESSOR_ENTITY set during design-time
        // building, from the live entity onto the stored one.
        local.setErpCloudEntityType(live.getErpCloudEntityType());
    }

    /**
     * 确保主键存在非空过滤条件
     * <p>
     * 给主键字段添加过滤条件（非空），已存在时不再添加
     *
     * @param target 实体
     */
    @Override public void fixEntityPkFilterItem(Entity target) {
        // The filter picks the primary-key property; an entity without one gets no added filter.
        Property pkProp = target.getProperties(new IPropertyFilter() {
            @Override public boolean doFilter(Property property) {
                return property.isPkProperty();
            }
        });
        if (null == pkProp) {
            return;
        }
        List<FilterItem> currentFilters = target.getFilters();
        // Only a NOT_NULL filter on the key's name counts as present, so an entity with, say, an
        // equality filter on the key still gets the NOT_NULL filter added.
        for (FilterItem filterItem : currentFilters) {
            // 已经存在则不再添加
            if (filterItem.getProprety().equals(pkProp.getName()) &&
                    filterItem.getCompareOp() == FilterItem.CompareOp.NOT_NULL) {
                return;
            }
        }
        // 构造新的过滤条件（非空）
        FilterItem pkNotNullFilter = new FilterItem();
        pkNotNullFilter.setCompareType(CompareType.APPOINTED);
        pkNotNullFilter.setCompareOp(FilterItem.CompareOp.NOT_NULL);
        pkNotNullFilter.setProperty(pkProp.getName());
        List<FilterItem> newFilters = new ArrayList<>(1);
        newFilters.add(pkNotNullFilter);
        // 与之前过滤条件做与（AND）操作
        currentFilters = FilterItem.appendFilterItem(currentFilters, newFilters, FilterItem.LogicOp.AND);
        target.setFilters(currentFilters);
    }

    private QingMeta getQingMeta(String runtimeEntityAssociateName, UserContext userContext)
            throws ERPEntityParseException {
        // Overload that decodes an associate name and delegates to the app id and entity number
        // form.
        ERPCloudEntityAssociateName entityAssociateName =
                ERPCloudEntityAssociateName.decodeFormJson(runtimeEntityAssociateName);
        String appId = entityAssociateName.getAppId();
        String entityNumber = entityAssociateName.getEntityNumber();
        return getQingMeta(appId, entityNumber, userContext);
    }

    private QingMeta getQingMeta(String appId, String entityNumber, UserContext userContext)
            throws ERPEntityParseException {
        try {
            // A null result is returned as is and skips the custom processors.
            QingMeta qingMeta = QingServiceHelper.queryAnalysisMeta(appId, entityNumber, null, userContext);
            //  自定义处理器
            if (null != qingMeta) {
                customProcessQingMeta(entityNumber, qingMeta);
            }
            return qingMeta;
        } catch (Exception e) {
            // The error message is localised through a new IntegratedUserContext, not the caller's
            // context.
            String erpEntityParseErrorMsg = Messages
                    .getMLS(new IntegratedUserContext(), "erpEntityParseExceptionMsg", "实体解析异常。",
                            Messages.ProjectName.MSERVICE_ABI);
            throw new ERPEntityParseException(erpEntityParseErrorMsg, e);
        }
    }

    /**
     * 设计时数据对象可缓存
     */
    @Override public boolean isDesignDataObjCachable() {
        return true;
    }

    /**
     * Only MySQL is checked; other database types return true at once. For MySQL the entity is
     * rebuilt as a runtime entity with the live extension and its filters, and the join-table
     * count of the same query used for extraction is compared with MySQL's 61-table limit: 62
     * returns false, 61 returns true.
     */
    @Override public boolean isOkForMySQLMoreThan61Tables(UserContext userContext, Entity entity,
            AbstractSource source) throws AbstractSourceException {
        // 获取实体数据库类型
        ERPCloudEntityAssociateName entityAssociateName =
                ERPCloudEntityAssociateName.decodeFormJson(entity.getAssociateName());
        String entityNumber = entityAssociateName.getEntityNumber();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DBRoute dbRoute = DBRoute.of(entityType.getDBRouteKey());
        DBType dbType = DB.getDBType(dbRoute);
        if (dbType != DBType.MySQL) {
            return true;
        }

        DesigntimeDataObject onlineDesignModel = getDesigntimeDataObject(userContext, source, entity.getAssociateName());
        // Side effect: the entity passed in gets its extension provider replaced here.
        fixEntityExtension(userContext, entity, onlineDesignModel);

        RuntimeEntity runtimeEntity = new BizRuntimeEntity(entity, null, source, userContext, userContext.getUserId());
        // The runtime entity is initialised before its filters are built, and it is created with a
        // null white-property set.
        runtimeEntity.init(null);
        RuntimeFilterUtil.Prediction prediction = new RuntimeFilterUtil.Prediction();
        runtimeEntity.initFilter(ERPCloudEntityCompareFilter.class, ERPCloudEntityLogicalFilter.class, prediction);
        // When the filters can never match no query would run, so the join limit cannot be
        // reached.
        if (prediction.isAlwaysFalse()) {
            return true;
        }
        // 使用与取数相同的查询参数判断实体是否超过61表
        QueryListParameter queryListParameter = getQueryListParameter(runtimeEntity, -1);
        int count = QingServiceHelper.getMaxQueryJoinTableCount(userContext, queryListParameter);
        LogUtil.info("maxSingleQueryJoinTableSize:" + runtimeEntity.getAssociateName() + ",count:" + count);
        if (count > 61) {
            return false;
        }
        return true;
    }

    @Override public ITreePropertyProcessor createTreePropertyProcessor() {
        return new FixTreePropertyRuntimeProcess();
    }

    /**
     * Central query builder shared by extraction, preview, counting and the MySQL join check. It
     * walks the selected primary properties once: duplicate associate names are skipped,
     * ORM-supported fields go either into the comma-joined select list or, when flagged
     * isMulBasedataField, into a separate list, and every ORM field is also kept in
     * allSelectedFields.
     */
    private QueryListParameter getQueryListParameter(RuntimeEntity runtimeEntity, int topRows) {
        ERPCloudEntityAssociateName entityAssociateName =
                ERPCloudEntityAssociateName.decodeFormJson(runtimeEntity.getAssociateName());
        String appId = entityAssociateName.getAppId();
        String entityNumber = entityAssociateName.getEntityNumber();
        // A new random key without hyphens, 32 hex characters, is made on every call, so two
        // parameter objects for one entity never share it.
        String algoKey = UUID.randomUUID().toString().replaceAll("-", "");
        IERPCloudEntityFilter runtimeFilter = (IERPCloudEntityFilter) runtimeEntity.getPushdownableFilter();
        StringBuilder selectFields = new StringBuilder();
        List<RuntimeProperty> runtimeProperties = runtimeEntity.getSelectedPriProperties();
        Set<String> uniqueFields = new HashSet<>();
        List<String> allSelectedFields = new ArrayList<>(10);
        List<String> mulSelectedField = new ArrayList<>(10);
        String pk = null;
        for (RuntimeProperty runtimeProperty : runtimeProperties) {
            String propertyAssociateName = runtimeProperty.getAssociateName();
            // 去重处理，不同字段可能映射到相同的关联名
            if (uniqueFields.contains(propertyAssociateName)) {
                continue;
            }
            if (runtimeProperty.isSupportOrm()) {
                uniqueFields.add(propertyAssociateName);
                // 多选基础资料字段单独处理
                if (!runtimeProperty.getProperty().getExtensionProps().containsKey("isMulBasedataField")) {
                    selectFields.append(propertyAssociateName).append(",");
                } else {
                    mulSelectedField.add(propertyAssociateName);
                }
                allSelectedFields.add(propertyAssociateName);
            }
            // The primary key is taken from any property whose alias starts with "PK",
            // ORM-supported or not; when several match, the last one wins.
            if (null != runtimeProperty.getProperty()
                    && null != runtimeProperty.getProperty().getAlias()
                    && runtimeProperty.getProperty().getAlias().startsWith("PK")) {
                pk = propertyAssociateName;
            }
        }
        // 检测是否共享抽取模式：多个实体共享一个 Parquet 写入器
        EntityExtractContext extractContext = runtimeEntity.getEntityExtractContext();
        boolean sharedExtractMode = (extractContext != null && extractContext.isSharedExtractMode());

        // The extension fallback is tried only when multi-select fields are present; otherwise pk
        // may stay null.
        if (mulSelectedField.size() > 0) {
            if (pk == null) {
                // 未选中主键字段时，从运行时实体的扩展信息中尝试获取
                pk = tryGetPKFromRuntimeEntity(runtimeEntity, entityAssociateName.getEntryEntityName());

            }
        }
        // 去掉末尾的逗号
        int newLength = selectFields.length() > 0 ? selectFields.length() - 1:0;
        // Drops the trailing comma: "fa,fb," has length 6, becomes 5 and reads "fa,fb"; an empty
        // list stays empty.
        selectFields.setLength(newLength);
        QueryListParameter queryListParameter =
            new QueryListParameter(algoKey, appId, new TimeService(), new UserService(), entityNumber,
                selectFields.toString(), topRows);
        // Organisation isolation is switched on for every query this source builds.
        queryListParameter.setIsolationOrg(true);
        queryListParameter.setMulBasedataSelectFields(mulSelectedField);
        queryListParameter.setAllSelectFields(allSelectedFields.toArray(new String[0]));
        // Only the pushdownable filter is placed in the query; the unpushdownable filter never
        // enters these parameters.
        if (runtimeFilter != null) {
            queryListParameter.setFilters(new QFilter[] {runtimeFilter.getFilter()});
        }
        queryListParameter.setPk(pk);
        // 设置共享抽取模式标志
        queryListParameter.setSharedExtractMode(sharedExtractMode);
        return queryListParameter;
    }

    /**
     * 获取pk id字段
     * @param runtimeEntity runtimeEntity
     * @param entityName 实体key
     * @return String
     */
    private String tryGetPKFromRuntimeEntity(RuntimeEntity runtimeEntity, String entityName) {
        // Looks up the entry-entity name in the extension's entity-to-key-field map; a missing
        // extension, an empty map, an absent key or any exception all yield null, and exceptions
        // are logged.
        try {
            String targetPK = null;
            ErpCloudEntityExtension extension =
                (ErpCloudEntityExtension) runtimeEntity.getExtension(ErpCloudEntityExtension.class);
            if (extension != null && MapUtils.isNotEmpty(extension.getEntityPkFieldMap())) {
                Map<String, String> entityPkFieldMap = extension.getEntityPkFieldMap();
                targetPK = entityPkFieldMap.get(entityName);
            }
            return targetPK;
        } catch (Exception e) {
            LogUtil.error("try get pk from runtime entity error：" + e.getMessage(), e);
            return null;
        }

    }

}
