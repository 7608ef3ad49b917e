/*
 * Wires the ABI module into the host at startup. One initialize call fills many static registries
 * with concrete implementations and keeps no state in this class. It covers the runtime permission
 * provider, business strategies, configuration and work-time hooks, request-path bindings,
 * resource operators, schedule executors, collaboration-space rules, extract listeners and a
 * publish data-source creator. Everything it installs lives in those registries, so later lookups
 * depend on this method having run. initializationOrder reports the fixed value 1 alongside it.
 */
package kd.bos.mservice.abi.integration.service;

import com.kingdee.abi.access.AccessDeciderCommittee;
import com.kingdee.abi.ai.metadata.SchemaStatsCacheExtractDataListener;
import com.kingdee.abi.ai.recall.AiConfigSyncExtractDataListener;
import com.kingdee.abi.ai.recall.AiConfigSyncStrategyImpl;
import com.kingdee.abi.ai.report.service.AiDocService;
import com.kingdee.abi.chart.ChartService;
import com.kingdee.abi.collaboration.access.ISpaceIdConverter;
import com.kingdee.abi.collaboration.access.MultiSpaceAccessDecider;
import com.kingdee.abi.collaboration.access.SpaceAccessDecider;
import com.kingdee.abi.collaboration.access.SpaceAccessStrategy;
import com.kingdee.abi.collaboration.access.SpaceResourceEnum;
import com.kingdee.abi.collaboration.handler.CollaborationSpaceAppHandlerFactory;
import com.kingdee.abi.collaboration.model.AppType;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.datasource.DataSourceCreatorFactory;
import com.kingdee.abi.common.extension.api.AbstractInitializeService;
import com.kingdee.abi.common.grammar.funcimpl.WorkTimeFunctions;
import com.kingdee.abi.common.i18n.factory.LanguageFactory;
import com.kingdee.abi.common.initialize.DataInitializeManager;
import com.kingdee.abi.common.lock.ResourceLockFactory;
import com.kingdee.abi.common.permission.MenuAccessClassDecider;
import com.kingdee.abi.common.permission.MenuAccessMethodDecider;
import com.kingdee.abi.common.strategy.CustomStrategyRegistrar;
import com.kingdee.abi.config.ConfigManager;
import com.kingdee.abi.data.domain.source.db.QingTableFieldHelper;
import com.kingdee.abi.data.domain.source.db.TableFieldHelper;
import com.kingdee.abi.domain.AbstractDomain;
import com.kingdee.abi.imagelibrary.ImageLibraryService;
import com.kingdee.abi.imagelibrary.domian.ImgLibResInfoManagerDomain;
import com.kingdee.abi.linkage.LinkageService;
import com.kingdee.abi.publish.domain.support.IPublishDataSourceCreatorProvider;
import com.kingdee.abi.publish.domain.support.PublishDataSourceCreatorFactory;
import com.kingdee.abi.resource.domain.ResInfoManagerDomainFactory;
import com.kingdee.abi.resource.model.ResInfoManagerType;
import com.kingdee.abi.resource.model.ResourceType;
import com.kingdee.abi.resource.operator.ChartResourceContentOperator;
import com.kingdee.abi.resource.operator.DashboardResourceContentOperator;
import com.kingdee.abi.resource.operator.DocReportResourceContentOperator;
import com.kingdee.abi.resource.operator.ResourceOperatorRegistry;
import com.kingdee.abi.schedule.domain.ScheduleExecuteDomainFactory;
import com.kingdee.abi.schedule.model.ScheduleMethodNameEnum;
import com.kingdee.abi.service.Associate;
import com.kingdee.abi.service.CoreService;
import com.kingdee.abi.table.domain.SourceTableScheduleExecuteDomain;
import com.kingdee.abi.table.event.ExtractDataListenerRegistry;
import com.kingdee.abi.table.permission.PermissionProviderInitializer;
import com.kingdee.abi.util.MethodInvokeUtil;

import kd.bos.mservice.abi.ai.common.sse.ABISSEService;
import kd.bos.mservice.abi.ai.harness.HarnessChatService;
import kd.bos.mservice.abi.ai.service.AiConfigMigrationService;
import kd.bos.mservice.abi.ai.service.AiQueryService;
import kd.bos.mservice.abi.common.grammar.funcimpl.worktime.QingWorkTimeCalculator;
import kd.bos.mservice.abi.common.security.COSMICLicenseChecker;
import kd.bos.mservice.abi.common.security.EncryptDataLicenseCheckerImpl;
import kd.bos.mservice.abi.config.ConfigSettingZkImpl;
import kd.bos.mservice.abi.dashboard.DashboardDesignService;
import kd.bos.mservice.abi.dashboard.PublishDashboardService;
import kd.bos.mservice.abi.data.domain.ERPCloudEntitySourceDomain;
import kd.bos.mservice.abi.distribute.CosmicTaskDistributeStrategyImpl;
import kd.bos.mservice.abi.extension.common.EntityPostProcessorFactory;
import kd.bos.mservice.abi.integration.bizstrategy.impl.COSMICEnumValueStrategyImpl;
import kd.bos.mservice.abi.integration.bizstrategy.impl.COSMICExcelCustomStrategyImpl;
import kd.bos.mservice.abi.integration.bizstrategy.impl.COSMICQingDbCenterStrategyImpl;
import kd.bos.mservice.abi.integration.bizstrategy.impl.DBConnectionCheckerStrategyImpl;
import kd.bos.mservice.abi.integration.bizstrategy.impl.DBSupportStrategyImpl;
import kd.bos.mservice.abi.integration.bizstrategy.impl.EnvironmentStrategyImpl;
import kd.bos.mservice.abi.integration.bizstrategy.impl.ExportPermissionChecker;
import kd.bos.mservice.abi.integration.bizstrategy.impl.GetImgContentStrategyImpl;
import kd.bos.mservice.abi.integration.bizstrategy.impl.LinkageStrategyImpl;
import kd.bos.mservice.abi.integration.bizstrategy.impl.OpLogStrategyImpl;
import kd.bos.mservice.abi.license.LicenseService;
import kd.bos.mservice.abi.permission.EntityRuntimePermissionProviderImpl;
import kd.bos.mservice.abi.preparedata.ABIPrepareDataService;
import kd.bos.mservice.abi.schedule.executer.impl.SourceTableExtractDataScheduleExecutor;
import kd.bos.mservice.abi.space.CollaborationSpaceQingHandler;
import kd.bos.mservice.abi.space.QingCollaborationDataInitializer;
import kd.bos.mservice.abi.space.subject.ResourceDirectoryIdConverter;
import kd.bos.mservice.abi.space.subject.ResourceIdConverter;
import kd.bos.mservice.abi.space.subject.SubjectIdConverter;
import kd.bos.mservice.abi.util.AssociateInjector;
import kd.bos.mservice.abi.util.IntegratedHelperImpl;
import kd.bos.mservice.abishared.common.i18n.langmessage.ResManagerLangMessage;
import kd.bos.mservice.abishared.common.resourcelock.ResourceLockFactoryImpl;
import kd.bos.mservice.abishared.integration.COSMICResponseImpl;
import kd.bos.mservice.abishared.integration.bizstrategyimpl.CollaborationStrategyImpl;
import kd.bos.mservice.abishared.space.DBSpacePermissionProvider;
import kd.bos.mservice.abishared.space.SpaceAccessInterceptor;
import kd.bos.service.ServiceFactory;

/**
 * Extends AbstractInitializeService, so the two overrides below are the whole contract it fulfils.
 */
public class COSMICInitializeService extends AbstractInitializeService {

    @Override
    public void initialize() {

        // Registered first, before any strategy or service binding, making the entity runtime
        // permission provider the one PermissionProviderInitializer holds from here on.
        PermissionProviderInitializer.register(new EntityRuntimePermissionProviderImpl());

        // The implementation is named by a fully qualified class-name string, not a class literal,
        // so the compiler will not catch a rename or move of that class. The string must be
        // updated by hand.
        ServiceFactory.putService("ABIServiceImpl", "kd.bos.mservice.abi.ABIServiceImpl");
        
        // Each strategy is a fresh instance handed to CustomStrategyRegistrar. The list mixes
        // local COSMIC implementations with shared ones from the abishared and AI recall packages.
        CustomStrategyRegistrar.register(new COSMICEnumValueStrategyImpl());
        CustomStrategyRegistrar.register(new COSMICExcelCustomStrategyImpl());
        CustomStrategyRegistrar.register(new COSMICQingDbCenterStrategyImpl());
        CustomStrategyRegistrar.register(new COSMICResponseImpl());
        CustomStrategyRegistrar.register(new DBConnectionCheckerStrategyImpl());
        CustomStrategyRegistrar.register(new LinkageStrategyImpl());
        CustomStrategyRegistrar.register(new DBSupportStrategyImpl());
        CustomStrategyRegistrar.register(new IntegratedHelperImpl());
        CustomStrategyRegistrar.register(new EncryptDataLicenseCheckerImpl());
        CustomStrategyRegistrar.register(new ExportPermissionChecker());
        CustomStrategyRegistrar.register(new EnvironmentStrategyImpl());
        CustomStrategyRegistrar.register(new OpLogStrategyImpl());
        CustomStrategyRegistrar.register(new GetImgContentStrategyImpl());
        CustomStrategyRegistrar.register(new CollaborationStrategyImpl());
        CustomStrategyRegistrar.register(new AiConfigSyncStrategyImpl());
        CustomStrategyRegistrar.register(new CosmicTaskDistributeStrategyImpl());
        CustomStrategyRegistrar.register(new COSMICLicenseChecker());

        // Uses the domain class's own static regist method, so what it registers is decided inside
        // ERPCloudEntitySourceDomain rather than here.
        ERPCloudEntitySourceDomain.regist();

        EntityPostProcessorFactory.init();
        // The lock factory comes from the abishared package. Any ResourceLockFactory use after
        // this point is backed by ResourceLockFactoryImpl.
        ResourceLockFactory.regist(new ResourceLockFactoryImpl());

        // Hooks a ZooKeeper-backed setting, per its class name, into the ConfigManager singleton
        // rather than a new manager.
        ConfigManager.getInstance().hookConfigSetting(new ConfigSettingZkImpl());
        // Ties the Associate annotation to AssociateInjector, so methods invoked through
        // MethodInvokeUtil that carry that annotation are handled by this injector.
        MethodInvokeUtil.registMethodAnnotationInjector(Associate.class, new AssociateInjector());

        // The calculator is built once and the same instance is hooked into WorkTimeFunctions. The
        // local variable only carries it to the hook.
        QingWorkTimeCalculator qingWorkTimeCalculator = new QingWorkTimeCalculator();
        WorkTimeFunctions.hookWorkTimeCalculator(qingWorkTimeCalculator);

        // The framework ServiceFactory is written out in full because the imported
        // kd.bos.service.ServiceFactory used above has the same simple name. Each request path is
        // bound to a service class, not an instance.
        com.kingdee.abi.common.framework.server.dependency.ServiceFactory.regist("/abi/license.do", LicenseService.class);
        // The aiChat path goes to HarnessChatService. A different chat implementation would be
        // wired by changing this binding.
        com.kingdee.abi.common.framework.server.dependency.ServiceFactory.regist("/abi/aiChat.do", HarnessChatService.class);
        com.kingdee.abi.common.framework.server.dependency.ServiceFactory.regist("/abi/aiQuery.do", AiQueryService.class);
        com.kingdee.abi.common.framework.server.dependency.ServiceFactory.regist("/abi/aiConfigMigration.do", AiConfigMigrationService.class);
        com.kingdee.abi.common.framework.server.dependency.ServiceFactory.regist("/abi/prepare.do", ABIPrepareDataService.class);
        com.kingdee.abi.common.framework.server.dependency.ServiceFactory.regist("/abi/core.do", CoreService.class);
        com.kingdee.abi.common.framework.server.dependency.ServiceFactory.regist("/abi/imagelib.do", ImageLibraryService.class);
        com.kingdee.abi.common.framework.server.dependency.ServiceFactory.regist("/abi/linkage.do", LinkageService.class);
        com.kingdee.abi.common.framework.server.dependency.ServiceFactory.regist("/abi/abiDashboard.do", DashboardDesignService.class);
        com.kingdee.abi.common.framework.server.dependency.ServiceFactory.regist("/abi/abiPublishDashboard.do", PublishDashboardService.class);
        com.kingdee.abi.common.framework.server.dependency.ServiceFactory.regist("/abi/aiDoc.do", AiDocService.class);
        com.kingdee.abi.common.framework.server.dependency.ServiceFactory.regist("/abi/chart.do", ChartService.class);

        // Only these three resource types get content operators here. Any other ResourceType has
        // no operator registered by this method.
        ResourceOperatorRegistry.register(ResourceType.REPORT_DOC, new DocReportResourceContentOperator());
        ResourceOperatorRegistry.register(ResourceType.DASHBOARD, new DashboardResourceContentOperator());
        ResourceOperatorRegistry.register(ResourceType.CHART, new ChartResourceContentOperator());
        
        // 注册定时任务执行器
        ScheduleExecuteDomainFactory.regist(ScheduleMethodNameEnum.ABI_SOURCE_TABLE_EXTRACT_DATA.getScheduleMethodName(), SourceTableScheduleExecuteDomain.class);
        // Registers the matching executor through the executor's own static method, completing the
        // source-table extraction pair started by the line above.
        SourceTableExtractDataScheduleExecutor.regist();

        // Maps the IMAGE_LIBRARY manager type to the image library domain class, again by class
        // rather than instance.
        ResInfoManagerDomainFactory.registerResInfoManagerDomain(ResInfoManagerType.IMAGE_LIBRARY, ImgLibResInfoManagerDomain.class);

        ABISSEService.register();

        // 注册国际化语言包处理
        LanguageFactory.register(new ResManagerLangMessage());

        // 注册协作空间QingTable
        TableFieldHelper.register(AppType.ABI, new QingTableFieldHelper());
        // Registers a class as the constructor source for ABI collaboration handlers. The
        // QingTable field helper above is keyed by the same AppType.ABI.
        CollaborationSpaceAppHandlerFactory.registerConstructor(AppType.ABI, CollaborationSpaceQingHandler.class);
        // Adds the Qing collaboration data initializer to DataInitializeManager. This call only
        // registers it and does not run it.
        DataInitializeManager.registerDataInitializer(new QingCollaborationDataInitializer());
        // The chain configures the shared SpaceAccessStrategy.INSTANCE. SPACE ids use the nested
        // no-op converter, while subject, resource and resource-directory ids each get their own
        // converter. The permission provider is set last on the same chain.
        SpaceAccessStrategy.INSTANCE
                .addIdConverter(SpaceResourceEnum.SPACE, new ISpaceIdConverter.NoOpSpaceIdConverter())
                .addIdConverter(SpaceResourceEnum.SUBJECT, new SubjectIdConverter())
                .addIdConverter(SpaceResourceEnum.RESOURCE, new ResourceIdConverter())
                .addIdConverter(SpaceResourceEnum.RESOURCE_DIRECTORY, new ResourceDirectoryIdConverter())
                .setSpacePermissionProvider(new DBSpacePermissionProvider());
        // One interceptor, three method-level deciders and one class-level decider are added to
        // AccessDeciderCommittee. The space deciders here pair with the space strategy configured
        // just above.
        AccessDeciderCommittee.registerInterceptor(new SpaceAccessInterceptor());
        AccessDeciderCommittee.registerMethod(new SpaceAccessDecider());
        AccessDeciderCommittee.registerMethod(new MultiSpaceAccessDecider());
        AccessDeciderCommittee.registerMethod(new MenuAccessMethodDecider());
        AccessDeciderCommittee.registerClass(new MenuAccessClassDecider());

        // 注册数据AI抽取刷新后续监听
        ExtractDataListenerRegistry.register(new AiConfigSyncExtractDataListener());
        // Both listeners are registered with the same registry. The AI config sync listener is the
        // first one added.
        ExtractDataListenerRegistry.register(new SchemaStatsCacheExtractDataListener());
        // The anonymous provider adds no logic of its own. It forwards the user context, executor
        // and data-source object id unchanged to DataSourceCreatorFactory.getDataSourceCreator and
        // returns its result.
        PublishDataSourceCreatorFactory.register(new IPublishDataSourceCreatorProvider() {
            @Override
            public AbstractDomain.IDataSourceCreator create(UserContext storeContext, IDBExecutor dbExecutor, String dataSourceObjectId) {
                return DataSourceCreatorFactory.getDataSourceCreator(storeContext, dbExecutor, dataSourceObjectId);
            }
        });
    }

    @Override
    public int initializationOrder() {
        // Always returns the constant 1. This is the position this initializer reports to whatever
        // sequences initialization services.
        return 1;
    }
}
