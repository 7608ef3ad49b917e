/*
 * Integration tests for ERPCloudEntitySourceDomain and EntityRuntimePermissionProviderImpl. They
 * use the EntityMetaTestData schema plus cloud, app, entity-permission, user and saved-box rows
 * added here. Entities are addressed by a node path of cloud, app and entity number, wrapped with
 * an entry name into associate-name JSON. Most tests load a designtime object for a user, take the
 * header (index 0) or the entry (index 1), and build an initialised runtime entity before
 * previewing, counting, extracting or checking permissions.
 */
package kd.bos.mservice.abi.data.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.kingdee.abi.api.customtable.interfaces.IQingTableRowDataProcessor;
import com.kingdee.abi.api.customtable.interfaces.QingTableRowDataProcessorAdapter;
import com.kingdee.abi.api.customtable.model.TableRowObject;
import com.kingdee.abi.common.cache.LinkageContext;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.extension.manager.ExtensionConfig;
import com.kingdee.abi.common.extension.manager.ExtensionLoader;
import com.kingdee.abi.common.strategy.CustomStrategyRegistrar;
import com.kingdee.abi.data.domain.source.SourceDomainFactory;
import com.kingdee.abi.data.domain.unionsource.EntityExtractContext;
import com.kingdee.abi.data.exception.entity.EntityMySQLMoreThan61TableException;
import com.kingdee.abi.data.exception.entity.EntityNotSupportAnalysisException;
import com.kingdee.abi.data.exception.entity.NoEntityPermissionException;
import com.kingdee.abi.data.model.designtime.Entity;
import com.kingdee.abi.data.model.designtime.EntityErrorState;
import com.kingdee.abi.data.model.designtime.FilterItem;
import com.kingdee.abi.data.model.designtime.Property;
import com.kingdee.abi.data.model.vo.DesigntimeDataObject;
import com.kingdee.abi.data.model.vo.FolderNode;
import com.kingdee.abi.data.model.vo.LeafNode;
import com.kingdee.abi.data.model.vo.PreviewDataModel;
import com.kingdee.abi.datasource.meta.DSMetaEntity;
import com.kingdee.abi.datasource.meta.DSMetaProperty;
import com.kingdee.abi.datasource.meta.MetaInfo;
import com.kingdee.abi.datasource.meta.view.DSMetaEntitySubView;
import com.kingdee.abi.datasource.meta.view.DSMetaFieldItem;
import com.kingdee.abi.datasource.spec.TableDataSourceWriter;
import com.kingdee.abi.engine.TableInfo;
import com.kingdee.abi.linkage.LinkageSourceDomainFactory;
import com.kingdee.abi.table.exception.RuntimePermissionConvertException;
import com.kingdee.abi.table.permission.spi.BoxResolveResult;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mservice.abi.data.EntityMetaTestData;
import kd.bos.mservice.abi.data.exception.AppErrorDataSourceException;
import kd.bos.mservice.abi.data.exception.ERPUsableEntitiesInfoAPIException;
import kd.bos.mservice.abi.data.model.BizRuntimeEntity;
import kd.bos.mservice.abi.data.model.ERPCloudEntityAssociateName;
import kd.bos.mservice.abi.data.model.ERPCloudEntitySource;
import kd.bos.mservice.abi.data.model.ErpCloudEntityExtension;
import kd.bos.mservice.abi.extension.common.EntityPostProcessorFactory;
import kd.bos.mservice.abi.extension.impl.dataprocess.EntityExtractDataProcessor;
import kd.bos.mservice.abi.integration.bizstrategy.impl.COSMICQingDbCenterStrategyImpl;
import kd.bos.mservice.abi.permission.EntityRuntimePermissionProviderImpl;
import kd.bos.orm.query.QFilter;

class ERPCloudEntitySourceDomainTest {

    static final String ORDER = EntityMetaTestData.ORDER;
    /**
     * Node path to t5_order under cloud c6 and app a6, shared by the helpers below.
     */
    static final String PATH = ERPCloudEntityAssociateName.createEntityPath(Arrays.asList("c6", "a6", ORDER));
    /**
     * A single source instance reused by every call; only its name is set.
     */
    static final ERPCloudEntitySource SOURCE = new ERPCloudEntitySource();
    /**
     * Taken from the factory after regist(), so it is the registered instance that the registry
     * test compares against.
     */
    static ERPCloudEntitySourceDomain domain;

    @BeforeAll
    static void data() {
        EntityMetaTestData.create();
        SOURCE.setName("src");
        // The strategy, the domain registration and the post-processor factory are set up before
        // the domain is fetched and used.
        CustomStrategyRegistrar.register(new COSMICQingDbCenterStrategyImpl());
        ERPCloudEntitySourceDomain.regist();
        EntityPostProcessorFactory.init();
        domain = (ERPCloudEntitySourceDomain) SourceDomainFactory.getBizMetaSourceDomainImp("ERPCloudEntity");
        // The registrations and domain are set on every run before this check. The rows below are
        // inserted only when cloud c6 is missing, so a reused database keeps its first data.
        if (DB.query(DBRoute.base, "SELECT 1 FROM t_meta_bizcloud WHERE fid = 'c6'", rs -> rs.next())) {
            return;
        }
        // App a7 is disabled ('0'), and t5_cust's main-entity row is flagged '0' while the other
        // two are '1'. 1001 may open t5_order and t5_cust; 7 may open t5_order and t6_item, in
        // orgs 10 and 20. 5009 is a user with no entity rows. Only t5_order has a form layout. rt6
        // is a source table under subject sub6 in space sp6. MERGE makes the user 5009 row an
        // upsert.
        String[] sql = {
            "INSERT INTO t_meta_bizcloud VALUES ('c6', '财务云')",
            "INSERT INTO t_meta_bizapp VALUES ('a6', 'fi6', '财务应用', 'c6', '1'), ('a7', 'off7', '停用应用', 'c6', '0')",
            "INSERT INTO t_meta_mainentityinfo VALUES ('t5_order', '1', 'a6', '订单'), ('t5_cust', '0', 'a6', '客户'), ('t6_item', '1', 'a6', '物料')",
            "INSERT INTO t_perm_userentity VALUES (1001, 'a6', 't5_order'), (1001, 'a6', 't5_cust'), (7, 'a6', 't5_order'), (7, 'a6', 't6_item')",
            "MERGE INTO t_user KEY(fid) VALUES (5009, '李四')",
            "INSERT INTO t_perm_userorg VALUES (7, 10), (7, 20)",
            "INSERT INTO t_meta_formlayout VALUES ('t5_order', 't5_order_form')",
            "INSERT INTO t_abi_space VALUES ('sp6', '7')",
            "INSERT INTO t_abi_subject (fid, fspaceid, fname) VALUES ('sub6', 'sp6', 's6')",
            "INSERT INTO t_abi_source_table (fid, fsubjectid) VALUES ('rt6', 'sub6')",
            "CREATE TABLE t6_item (id BIGINT PRIMARY KEY, qty INT)",
            "INSERT INTO t6_item VALUES (1, 3), (2, 8), (3, 9)"
        };
        for (String s : sql) {
            DB.execute(DBRoute.base, s, null);
        }
        // The saved model for rt6 is a JSON list with one t5_order entity, whose associate name is
        // itself encoded JSON. It goes in as a bound parameter.
        DB.execute(DBRoute.base, "INSERT INTO t_abi_source_table_model VALUES ('rt6', 'ERPCloudEntity', 'src', ?)", new Object[]{
            "[{\"name\":\"t5_order\",\"alias\":\"订单\",\"associateName\":" + com.kingdee.abi.util.JsonUtil.encodeToString(assoc(ORDER)) + "}]"});
    }

    /**
     * Encodes the shared path together with an entry name, for example t5_order_entry for the
     * entry of the same object.
     */
    static String assoc(String entry) {
        return new ERPCloudEntityAssociateName(PATH, entry).encodeToJsonString();
    }

    /**
     * Index 0 is the header and index 1 its entry, in the order the designtime object lists them.
     */
    static Entity entity(String user, int index) throws Exception {
        return domain.getDesigntimeDataObject(EntityMetaTestData.user(user), SOURCE, PATH).getEntities().get(index);
    }

    static BizRuntimeEntity runtime(String user, Entity entity) {
        // Passes both the user context and the plain user id, and calls init(null) before
        // returning, so callers get a ready runtime entity.
        BizRuntimeEntity runtimeEntity = (BizRuntimeEntity) domain.newRuntimeEntity(entity, null, null, SOURCE,
                EntityMetaTestData.user(user), user);
        runtimeEntity.init(null);
        return runtimeEntity;
    }

    /**
     * Builds one condition on a property's associate name. The value fits the operator: a number
     * for GREATER, a list for IN.
     */
    static FilterItem filter(String property, FilterItem.CompareOp op, Object value) {
        FilterItem item = new FilterItem();
        item.setProperty(property);
        item.setCompareOp(op);
        item.setValue(value);
        return item;
    }

    @Test
    void registrationFillsTheRegistries() {
        // regist() puts the same domain into the source, linkage and table-side factories; the
        // other business-meta types resolve to their own domains.
        assertSame(domain, SourceDomainFactory.getSourceDomain(new ERPCloudEntitySource()));
        assertSame(domain, LinkageSourceDomainFactory.getLinkageSourceDomain("ERPCloudEntity"));
        assertSame(domain, com.kingdee.abi.table.domain.source.SourceDomainFactory.getBizMetaSourceDomainImp("ERPCloudEntity").getDomain());
        assertTrue(SourceDomainFactory.getBizMetaSourceDomainImp("SuperQuery") instanceof SuperQuerySourceDomain);
        assertTrue(SourceDomainFactory.getBizMetaSourceDomainImp("ERPCloudMDD") instanceof kd.bos.mservice.abi.data.domain.mdd.ERPCloudMDDSourceDomain);
        assertTrue(SourceDomainFactory.getBizMetaSourceDomainImp("ERPCloudDBCenter") != null);
    }

    @Test
    void usableEntityTreeAndScan() throws Exception {
        // The tree goes root, then cloud folders identified by comment info, then app folders,
        // then entity leaves named by node path.
        FolderNode root = (FolderNode) domain.getUsableEntities(EntityMetaTestData.user("1001"), SOURCE);
        FolderNode cloud = (FolderNode) root.getChildren().stream().filter(n -> "c6".equals(n.getCommentInfo())).findFirst().get();
        assertEquals(1, cloud.getChildCount());
        FolderNode app = (FolderNode) cloud.getChildren().get(0);
        assertEquals("财务应用", app.getDisplayName());
        // a6 holds one leaf for 1001: t5_order. The user's t5_cust, flagged '0' in the main-entity
        // table, is not listed.
        assertEquals(1, app.getChildCount());
        LeafNode leaf = (LeafNode) app.getChildren().get(0);
        assertEquals(PATH, leaf.getName());
        assertEquals("entity", leaf.getType());
        // A user with no entity rows gets this exception, not an empty tree.
        assertThrows(ERPUsableEntitiesInfoAPIException.class, () -> domain.getUsableEntities(EntityMetaTestData.user("x"), SOURCE));
        // scanAllEntity returns a file name. The file lies in the temp directory, under the
        // abi.file.dir folder (abi-files by default), then temp, then EXPORT.
        String name = domain.scanAllEntity(EntityMetaTestData.user("7"), SOURCE);
        File file = new File(new File(new File(System.getProperty("java.io.tmpdir"), System.getProperty("abi.file.dir", "abi-files")),
                "temp"), "EXPORT" + File.separator + name);
        // The export is tab separated, and the order line has its alias followed by 2.
        assertTrue(Files.readString(file.toPath()).contains("订单\t2\t"));
    }

    @Test
    void designObjectTitlesAndAppCheck() throws Exception {
        // Loading by associate-name JSON gives the same header, entry and relation as loading by
        // path.
        DesigntimeDataObject object = domain.getDesigntimeDataObject(EntityMetaTestData.user("7"), SOURCE, assoc(ORDER));
        assertEquals(2, object.getEntities().size());
        assertEquals(1, object.getRelations().size());
        Entity order = object.getEntities().get(0);
        ERPCloudEntitySource source = new ERPCloudEntitySource();
        // The passed source receives the cloud and app names joined by a slash, plus the entity
        // title. The entity's title becomes its code and name in the format shown.
        domain.initEntityTitle(EntityMetaTestData.user("7"), order, source);
        assertEquals("财务云/财务应用", source.getCloudApp());
        assertEquals("订单", source.getEntityTitle());
        assertEquals("来源编码:t5_order,来源名称:订单", order.getTitle());
        // The entry's title uses the same format, with its name taken from its table comment.
        assertEquals("来源编码:t5_order_entry,来源名称:明细", domain.getEntityTitle(EntityMetaTestData.user("7"), object.getEntities().get(1)));
        String disabled = ERPCloudEntityAssociateName.createEntityPath(Arrays.asList("c6", "a7", ORDER));
        // App a7 is disabled, so loading through it throws.
        assertThrows(AppErrorDataSourceException.class, () -> domain.getDesigntimeDataObject(EntityMetaTestData.user("7"), SOURCE, disabled));
        Entity other = new Entity();
        other.setName("x");
        other.setAssociateName(new ERPCloudEntityAssociateName(disabled, ORDER).encodeToJsonString());
        // checkSourceLegality marks failing entities instead of throwing: the order keeps no
        // error, and the entity under a7 gets DATA_CENTER_APP_ERROR.
        domain.checkSourceLegality(EntityMetaTestData.user("7"), SOURCE, Arrays.asList(order, other), domain);
        assertNull(order.getErrorInfo());
        assertEquals(EntityErrorState.DATA_CENTER_APP_ERROR, other.getErrorInfo().getErrorState());
        assertTrue(domain.isOkForMySQLMoreThan61Tables(EntityMetaTestData.user("7"), order, SOURCE));
    }

    @Test
    void entityWithoutMetadataGivesThePlaceholderEntity() throws Exception {
        String path = ERPCloudEntityAssociateName.createEntityPath(Arrays.asList("c6", "a6", "t6_none"));
        DesigntimeDataObject object = domain.getDesigntimeDataObject(EntityMetaTestData.user("7"), SOURCE, path);
        assertEquals(1, object.getEntities().size());
        assertEquals("t6_none", object.getEntities().get(0).getAssociateName());
        assertTrue(object.getEntities().get(0).getProperties().isEmpty());
    }

    @Test
    void extractionThroughTheRowProcessors() throws Exception {
        BizRuntimeEntity runtimeEntity = runtime("1001", entity("1001", 0));
        runtimeEntity.setEntityExtractContext(new EntityExtractContext());
        List<Object[]> written = new ArrayList<>();
        // written::add serves as the row writer; extractData returns null on this path.
        assertNull(domain.extractData(EntityMetaTestData.user("1001"), written::add, runtimeEntity, null));
        // user 1001: rule status = B, organisation 10, customer unreadable
        assertEquals(1, written.size());
        List<String> names = new ArrayList<>();
        runtimeEntity.getOutputProperties().forEach(p -> names.add(p.getAssociateName()));
        assertEquals("SO-1", written.get(0)[names.indexOf("billno")]);
        // The multi-select codes x,y become the labels 甲,乙 from the tags comment. Item 7 becomes
        // its t5_type name because row 100's itemtype names that table.
        assertEquals("甲,乙", written.get(0)[names.indexOf("tags")]);
        assertEquals("类型七", written.get(0)[names.indexOf("item")]);
        // Extraction sets the row processor on the extract context as its parquet transformer.
        assertTrue(runtimeEntity.getEntityExtractContext().getParquetTransformer() instanceof EntityExtractDataProcessor);
        // an entity whose query joins more than 61 tables fails with that cause (the writer fails in MySQL's place)
        StringBuilder wide = new StringBuilder("CREATE TABLE t6_wide (id BIGINT PRIMARY KEY");
        // Adds 61 columns referencing t5_cust on top of the primary key.
        for (int i = 0; i < 61; i++) {
            wide.append(", c").append(i).append(" BIGINT REFERENCES t5_cust(id)");
        }
        DB.execute(DBRoute.base, wide + ")", null);
        DB.execute(DBRoute.base, "INSERT INTO t6_wide (id) VALUES (1)", null);
        Entity wideEntity = domain.getDesigntimeDataObject(EntityMetaTestData.user("7"), SOURCE,
                ERPCloudEntityAssociateName.createEntityPath(Arrays.asList("c6", "a6", "t6_wide"))).getEntities().get(0);
        // The writer throws on the first row, and extractData reports that failure as the 61-table
        // exception for this entity.
        assertThrows(EntityMySQLMoreThan61TableException.class, () -> domain.extractData(EntityMetaTestData.user("7"),
                row -> { throw new IllegalStateException("too many tables"); }, runtime("7", wideEntity), null));
    }

    @Test
    void closingTheWriterJoinsTheFlexBaseDataNames() throws Exception {
        BizRuntimeEntity runtimeEntity = runtime("1001", entity("1001", 0));
        runtimeEntity.setEntityExtractContext(new EntityExtractContext());
        // A real table writer into t6_extract, shaped by the runtime entity's meta info.
        TableDataSourceWriter writer = new TableDataSourceWriter(new TableInfo("t6_extract"), runtimeEntity.getMetaInfo());
        // The listener is added before extraction; it fills the flex base-data columns when the
        // writer closes.
        domain.addDataSourceCloseListener(writer, runtimeEntity);
        domain.extractData(EntityMetaTestData.user("1001"), writer, runtimeEntity, null);
        // Before close the row exists (otherwise the query returns "none"), but fflex_f1_name is
        // still null.
        assertNull(DB.query(DBRoute.base, "SELECT \"fflex_f1_name\" FROM t6_extract", rs -> rs.next() ? rs.getString(1) : "none"));
        writer.close();
        // After close, customer 1's number and name sit beside the plain f2 text.
        assertEquals("C1 客户甲 abc", DB.query(DBRoute.base, "SELECT CONCAT_WS(' ', \"fflex_f1_number\", \"fflex_f1_name\", \"fflex_f2\")"
                + " FROM t6_extract", rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void previewAndCountOnBothRoutes() throws Exception {
        Entity order = entity("7", 0);
        // The preview is limited to one row. The SQL text starts with the selected columns, and no
        // filter is left un-pushed-down.
        PreviewDataModel preview = domain.getPreviewData(EntityMetaTestData.user("7"), runtime("7", order), 1);
        assertEquals(1, preview.getRows().size());
        assertTrue(preview.getSqlContent().startsWith("SELECT id,billno"));
        assertNull(preview.getWarmingMessage());
        assertEquals("", preview.getUnPushdownFilterContent());
        // User 7 has orgs 10 and 20 and no data rule, so both orders count.
        assertEquals(2, domain.getDataCount(EntityMetaTestData.user("7"), runtime("7", order)));
        order.setFilters(new ArrayList<>(Arrays.asList(filter("amount", FilterItem.CompareOp.GREATER, 5))));
        // amount > 5 keeps 12.50 and drops 3.00.
        assertEquals(1, domain.getDataCount(EntityMetaTestData.user("7"), runtime("7", order)));
        order.setFilters(new ArrayList<>(Arrays.asList(filter("amount", FilterItem.CompareOp.IN, new ArrayList<>()))));
        // IN with an empty list matches no rows; it is not ignored.
        assertEquals(0, domain.getDataCount(EntityMetaTestData.user("7"), runtime("7", order)));
        // an entity with its own post processor is counted by running its rows through it
        ExtensionLoader.<IQingTableRowDataProcessor>getExtensionLoader(new ExtensionConfig(IQingTableRowDataProcessor.class))
                .register(new String[]{"QING_ENTITY_DATA_PREVIEW", "t6_item"}, DropSmallQty.class);
        // DropSmallQty is registered for the preview scene and t6_item before the entity is
        // loaded, which is why its type reads WITH_POST_PROCESSOR_ENTITY. Of the quantities 3, 8
        // and 9, the 3 is dropped, leaving 2.
        String itemPath = ERPCloudEntityAssociateName.createEntityPath(Arrays.asList("c6", "a6", "t6_item"));
        Entity item = domain.getDesigntimeDataObject(EntityMetaTestData.user("7"), SOURCE, itemPath).getEntities().get(0);
        assertEquals("WITH_POST_PROCESSOR_ENTITY", item.getErpCloudEntityType());
        assertEquals(2, domain.getDataCount(EntityMetaTestData.user("7"), runtime("7", item)));
    }

    /**
     * Marks a row deleted when its qty is under 5; qty must be a non-null number, as it is in
     * t6_item.
     */
    public static class DropSmallQty extends QingTableRowDataProcessorAdapter {
        @Override
        public void processRow(TableRowObject row) {
            row.setDeleted(((Number) row.getFieldData("qty").getData()).intValue() < 5);
        }
    }

    @Test
    void permissionAndAnalysisChecks() throws Exception {
        Entity order = entity("7", 0);
        domain.checkEntityPermission(EntityMetaTestData.user("1001"), order, null);
        // 5009 has no entity rows. The message carries the name stored in t_user, and the full
        // path joins the cloud, app and entity names.
        NoEntityPermissionException refused = assertThrows(NoEntityPermissionException.class,
                () -> domain.checkEntityPermission(EntityMetaTestData.user("5009"), order, null));
        assertTrue(refused.getMessage().contains("李四"));
        assertEquals("财务云/财务应用/订单", refused.getEntityFullPath());
        // t5_order is flagged '1' and passes; t5_cust, flagged '0', is refused.
        domain.checkSupportQingAnalysis(EntityMetaTestData.user("7"), order);
        Entity cust = new Entity();
        cust.setAssociateName(new ERPCloudEntityAssociateName(
                ERPCloudEntityAssociateName.createEntityPath(Arrays.asList("c6", "a6", "t5_cust")), "t5_cust").encodeToJsonString());
        assertThrows(EntityNotSupportAnalysisException.class, () -> domain.checkSupportQingAnalysis(EntityMetaTestData.user("7"), cust));
        LinkageContext linkage = new LinkageContext();
        // Only t5_order has a form-layout row, so the entry adds nothing and one item keyed by the
        // header name holds t5_order_form.
        domain.collectLinkageFormInfo(EntityMetaTestData.user("7"), linkage, Arrays.asList(order, entity("7", 1)));
        assertEquals(Arrays.asList("t5_order_form"), linkage.getLinkageFormInfos().get(order.getName()).getFormNumbers());
        assertEquals(1, linkage.getLinkageFormInfos().size());
    }

    @Test
    void aLocalEntryGetsTheExtensionOfTheLiveOne() throws Exception {
        Entity local = new Entity();
        local.setAssociateName(assoc("t5_order_entry"));
        local.setParentName(ORDER);
        // The local entry has only an associate name and a parent. The extension comes from the
        // entity with the same associate name in the live designtime object.
        domain.fixEntityExtension(null, local, domain.getDesigntimeDataObject(EntityMetaTestData.user("7"), SOURCE, PATH));
        ErpCloudEntityExtension extension = (ErpCloudEntityExtension) local.getExtension(ErpCloudEntityExtension.class);
        assertEquals(3, extension.getTotalEntityColumns().size());
    }

    @Test
    void thePkFilterIsAddedOnceAndOnlyThePkIsUnique() throws Exception {
        Entity order = entity("7", 0);
        // A second call adds nothing, so there is one NOT_NULL filter after both.
        domain.fixEntityPkFilterItem(order);
        domain.fixEntityPkFilterItem(order);
        assertEquals(1, order.getFilters().size());
        assertEquals(FilterItem.CompareOp.NOT_NULL, order.getFilters().get(0).getCompareOp());
        BizRuntimeEntity orderRuntime = runtime("7", order);
        // Only the primary key id counts as unique, not billno.
        assertTrue(domain.isDataFieldUnique(null, orderRuntime, orderRuntime.getSelectedPriPropertyMap().get("id")));
        assertFalse(domain.isDataFieldUnique(null, orderRuntime, orderRuntime.getSelectedPriPropertyMap().get("billno")));
    }

    @Test
    void extractModeMetaShowsSelectedFieldsAndDropsEmptyViews() throws Exception {
        DSMetaEntity ds = new DSMetaEntity();
        ds.getProperties().add(new DSMetaProperty("billno", true));
        MetaInfo meta = new MetaInfo();
        meta.setSubViews(Arrays.asList(new DSMetaEntitySubView(1, Arrays.asList(new DSMetaFieldItem("billno"))),
                new DSMetaEntitySubView(2, new ArrayList<>())));
        // billno, listed in subview 1, ends up not hidden. Subview 2 has no fields and is removed.
        domain.fixRuntimeExtractModeDSMetaEntity(entity("7", 0), ds, meta);
        assertFalse(ds.getProperties().get(0).isHide());
        assertEquals(1, ds.getSubViews().size());
    }

    @Test
    void whitepaperPropertiesOfAUnionUnitAreKept() throws Exception {
        Entity unit = new Entity();
        unit.setUnionUnitEntity(true);
        Property kept = new Property();
        kept.setName("w1");
        // This property lists names kept on union-unit entities. It is cleared in finally so other
        // tests see it unset.
        System.setProperty("abi.custom.property.whitepaper", "w1");
        try {
            assertFalse(domain.isNeedRemoveNotExistedProperty(unit, kept));
            // A plain entity still drops w1, so the list applies to union units.
            assertTrue(domain.isNeedRemoveNotExistedProperty(entity("7", 0), kept));
        } finally {
            System.clearProperty("abi.custom.property.whitepaper");
        }
    }

    @Test
    void permissionProviderRowsColumnsBoxAndInjection() throws Exception {
        EntityRuntimePermissionProviderImpl provider = new EntityRuntimePermissionProviderImpl();
        BizRuntimeEntity runtimeEntity = runtime("7", entity("7", 0));
        // Row filters come in order: status from data rule r1, then org from the permission
        // dimension.
        List<QFilter> rows = provider.fetchRowPermission(EntityMetaTestData.user("1001"), "a6", ORDER, runtimeEntity);
        assertEquals(Arrays.asList("status", "org"), Arrays.asList(rows.get(0).getProperty(), rows.get(1).getProperty()));
        // An empty entity number gives no filters; an unknown user throws.
        assertTrue(provider.fetchRowPermission(EntityMetaTestData.user("1001"), "a6", "", runtimeEntity).isEmpty());
        assertThrows(RuntimeException.class, () -> provider.fetchRowPermission(EntityMetaTestData.user("x"), "a6", ORDER, runtimeEntity));
        assertEquals(java.util.Set.of("customer", "customer.name"), provider.fetchColPermission(EntityMetaTestData.user("1001"), "a6", ORDER, runtimeEntity));

        // rt6's saved model gives the app and entity, and the resolved runtime entity carries the
        // permission fields among its properties.
        BoxResolveResult result = provider.resolveBoxContext("rt6", null, EntityMetaTestData.user("1001"));
        assertEquals("a6", result.getAppId());
        assertEquals(ORDER, result.getEntityNumber());
        List<String> props = new ArrayList<>();
        ((Entity) result.getRuntimeEntity().getOrinalEntity()).getProperties().forEach(p -> props.add(p.getAssociateName()));
        assertTrue(props.containsAll(Arrays.asList("org", "status", "billno")));
        // 5009, without entity rights, cannot resolve. An unknown table id gives a result with no
        // filter items.
        assertThrows(RuntimePermissionConvertException.class, () -> provider.resolveBoxContext("rt6", null, EntityMetaTestData.user("5009")));
        assertEquals(0, provider.resolveBoxContext("none", null, EntityMetaTestData.user("1001")).getFilterItems().size());

        // an entity without its extension gets it mounted from the source it came with
        Entity bare = new Entity();
        bare.setName(ORDER);
        bare.setAssociateName(assoc(ORDER));
        // The provider takes the user from the thread's UserContext, so it is set around the call
        // and removed in finally.
        UserContext.setCurrent(EntityMetaTestData.user("7"));
        try {
            provider.injectPermissionFields(SOURCE, bare);
        } finally {
            UserContext.remove();
        }
        List<String> injected = new ArrayList<>();
        bare.getProperties().forEach(p -> injected.add(p.getAssociateName()));
        // Exactly the three permission fields are added, each flagged isInputProp.
        assertEquals(java.util.Set.of("org", "status", "billno"), new java.util.HashSet<>(injected));
        for (Property p : bare.getProperties()) {
            assertEquals(Boolean.TRUE, p.getExtensionProps().get("isInputProp"));
        }
    }
}
