/*
 * Exercises the row processors that rewrite order-entity rows for analysis, against order metadata
 * that `EntityMetaTestData` creates once for the class. Each test builds a fresh runtime entity
 * from the queried analysis meta, with or without the `fflex` flex column. It hands the processor
 * a params map carrying that entity, a scene and an optional extract flag, then feeds it rows.
 * Flex tests use rows holding one complex `fflex` field whose raw data is JSON. The later tests
 * also let `transform` rewrite real tables, and they check the result by querying the database.
 */
package kd.bos.mservice.abi.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.kingdee.abi.api.customtable.interfaces.IQingTableRowDataProcessor;
import com.kingdee.abi.api.customtable.interfaces.QingTableRowDataProcessorAdapter;
import com.kingdee.abi.api.customtable.model.ComplexFieldData;
import com.kingdee.abi.api.customtable.model.FieldData;
import com.kingdee.abi.api.customtable.model.Scene;
import com.kingdee.abi.api.customtable.model.TableRowObject;
import com.kingdee.abi.data.model.designtime.Entity;
import com.kingdee.abi.engine.IDataTableEngine;
import com.kingdee.abi.engine.TableInfo;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.qing.QingMeta;
import kd.bos.mservice.abi.data.EntityMetaTestData;
import kd.bos.mservice.abi.data.domain.DesignObjectBuilder;
import kd.bos.mservice.abi.data.flexfield.ErpRuntimeFlexField;
import kd.bos.mservice.abi.data.model.BizRuntimeEntity;
import kd.bos.mservice.abi.data.model.ERPCloudEntityAssociateName;
import kd.bos.mservice.abi.data.model.ERPCloudEntitySource;
import kd.bos.mservice.abi.data.util.QingServiceHelper;
import kd.bos.mservice.abi.extension.impl.dataprocess.EntityExtractDataProcessor;
import kd.bos.mservice.abi.extension.impl.dataprocess.EntityTableDataProcessorGroup;
import kd.bos.mservice.abi.extension.impl.dataprocess.FlexFieldDataProcessorDelegate;
import kd.bos.mservice.abi.extension.impl.dataprocess.SubjectFlexFieldDataProcessor;

class EntityRowProcessorTest {

    /**
     * Entity number of the test order, used both to query its meta and as the `entityNumber`
     * parameter.
     */
    static final String ORDER = EntityMetaTestData.ORDER;

    /**
     * The metadata must exist before any `runtimeEntity` call, so it is created once before every
     * test of the class.
     */
    @BeforeAll
    static void data() {
        EntityMetaTestData.create();
    }

    /** The order's runtime entity; with flex, its fflex column is the flex field its metadata makes. */
    static BizRuntimeEntity runtimeEntity(boolean flex) {
        // Queries the order's analysis meta for app `app` as user 7; no filter argument is passed.
        QingMeta meta = QingServiceHelper.queryAnalysisMeta("app", ORDER, null, EntityMetaTestData.user("7"));
        // Dropping the `fflex` column before the design-time object is built means the resulting
        // entity carries no flex field at all.
        if (!flex) {
            meta.getColumns().removeIf(f -> f.getKey().equals("fflex"));
        }
        ERPCloudEntitySource source = new ERPCloudEntitySource();
        source.setName("src");
        // The entity path is cloud/app/order, and only the first entity of the built design-time
        // object is used.
        Entity entity = new DesignObjectBuilder().buildDesigntimeDataObject(meta, source,
                ERPCloudEntityAssociateName.createEntityPath(Arrays.asList("cloud", "app", ORDER)), ORDER).getEntities().get(0);
        // The entity is initialised here, so every test starts from an initialised entity.
        BizRuntimeEntity runtimeEntity = new BizRuntimeEntity(entity, null, source, EntityMetaTestData.user("7"), "7");
        runtimeEntity.init(null);
        return runtimeEntity;
    }

    /**
     * Builds the map that each processor's `prepareParamDatas` reads. The keys are case-sensitive
     * (`Scene` is capitalised). `isExtractMode` is put only when `extract` is true, so the
     * non-extract case has the key absent rather than false.
     */
    static Map<String, Object> params(BizRuntimeEntity runtimeEntity, Scene scene, boolean extract) {
        Map<String, Object> params = new HashMap<>();
        params.put("runtimeEntity", runtimeEntity);
        params.put("entityNumber", ORDER);
        params.put("appId", "app");
        params.put("Scene", scene);
        if (extract) {
            params.put("isExtractMode", Boolean.TRUE);
        }
        return params;
    }

    /**
     * The row holds one complex field `fflex`, whose raw data is the given JSON. It also holds one
     * inner field `fflex.f1` with null data for the processors to fill.
     */
    static TableRowObject flexRow(String json) {
        TableRowObject row = new TableRowObject();
        ComplexFieldData flex = new ComplexFieldData("fflex", "fflex", json);
        flex.getInnerFieldDatas().add(new FieldData("fflex.f1", "fflex_f1", null));
        row.addFieldData(flex);
        return row;
    }

    @Test
    void groupFansOutInOrder() {
        // Records every call in the order it happens. The expected order is: all `prepare` calls,
        // then all `row` calls, then all `dispose` calls, each phase visiting members in list
        // order.
        List<String> calls = new ArrayList<>();
        List<IQingTableRowDataProcessor> members = new ArrayList<>();
        for (String name : new String[]{"a", "b"}) {
            members.add(new QingTableRowDataProcessorAdapter() {
                public void prepareParamDatas(Map<String, Object> params) { calls.add("prepare " + name); }
                public void processRow(TableRowObject row) { calls.add("row " + name); }
                public void dispose() { calls.add("dispose " + name); }
            });
        }
        // Members are given as "a" then "b", so the group must keep list order within each phase.
        EntityTableDataProcessorGroup group = new EntityTableDataProcessorGroup(members);
        group.prepareParamDatas(new HashMap<>());
        group.processRow(new TableRowObject());
        group.dispose();
        assertEquals(Arrays.asList("prepare a", "prepare b", "row a", "row b", "dispose a", "dispose b"), calls);
    }

    @Test
    void extractProcessorConvertsEachFieldKind() {
        EntityExtractDataProcessor processor = new EntityExtractDataProcessor();
        // Extract mode on the subject scene, with no flex column, so only the plain field kinds
        // are converted.
        processor.prepareParamDatas(params(runtimeEntity(false), Scene.SUBJECT, true));
        // Each value stands for one field kind. `status` "Z" is expected to become null. `tags`
        // "x,y" is a comma list that becomes the two mapped names joined by a comma. `item` 7 is
        // resolved through the entity named in `itemtype`, and `region` 9 is resolved as well.
        // `bizentity` names an entity and becomes its display name. `billno` passes through
        // unchanged.
        Map<String, Object> values = new HashMap<>(Map.of("status", "Z", "tags", "x,y", "itemtype", "t5_type",
                "item", 7L, "region", 9L, "bizentity", "t5_cust", "billno", "SO-1"));
        TableRowObject row = new TableRowObject();
        // Key and name are set equal, so `getFieldData` finds each field by the key used in the
        // map.
        values.forEach((k, v) -> row.addFieldData(new FieldData(k, k, v)));
        processor.processRow(row);
        assertNull(row.getFieldData("status").getData());
        assertEquals("甲,乙", row.getFieldData("tags").getData());
        assertEquals("类型七", row.getFieldData("item").getData());
        assertEquals("深圳", row.getFieldData("region").getData());
        assertEquals("客户", row.getFieldData("bizentity").getData());
        assertEquals("SO-1", row.getFieldData("billno").getData());
    }

    @Test
    void delegatePicksByScene() {
        FlexFieldDataProcessorDelegate delegate = new FlexFieldDataProcessorDelegate();
        // In the embedded scene, flex id 1 in `f1` is expected to yield the helper field
        // `fflex_f1_number` with value "C1".
        delegate.prepareParamDatas(params(runtimeEntity(true), Scene.EMBBEDED, false));
        TableRowObject row = flexRow("{\"f1\":1,\"f2\":\"abc\"}");
        delegate.processRow(row);
        assertEquals("C1", row.getFieldData("fflex_f1_number").getData());
        // The same delegate is prepared again with the subject scene. A second `prepareParamDatas`
        // call must switch the processor it delegates to, which is checked by `f2` appearing as
        // inner field `fflex.f2`.
        delegate.prepareParamDatas(params(runtimeEntity(true), Scene.SUBJECT, false));
        row = flexRow("{\"f2\":\"abc\"}");
        delegate.processRow(row);
        assertEquals("abc", row.getFieldData("fflex.f2").getData());
    }

    @Test
    void subjectFlexExpandsAndFillsVisibleSetForKeptRowsOnly() {
        BizRuntimeEntity runtimeEntity = runtimeEntity(true);
        SubjectFlexFieldDataProcessor processor = new SubjectFlexFieldDataProcessor();
        // Non-extract subject scene, so rows are expanded one by one rather than on the batch
        // path.
        processor.prepareParamDatas(params(runtimeEntity, Scene.SUBJECT, false));
        TableRowObject kept = flexRow("{\"f1\":1}");
        // The kept row gets inner field `fflex.f1.name` from id 1. The same name is also written
        // back into the row's JSON under key `fflex_f1_name`.
        processor.processRow(kept);
        assertEquals("客户甲", kept.getFieldData("fflex.f1.name").getData());
        assertTrue(String.valueOf(kept.getFieldData("fflex").getData()).contains("\"fflex_f1_name\":\"客户甲\""));
        kept.finish();
        TableRowObject deleted = flexRow("{\"f2\":\"abc\"}");
        // This row is processed but marked deleted before `finish`, so per the test's name its
        // flex references should not reach the visible set.
        processor.processRow(deleted);
        deleted.setDeleted(true);
        deleted.finish();
        TableRowObject invalid = flexRow("not json");
        // JSON that cannot be parsed leaves the raw `fflex` data as it was.
        processor.processRow(invalid);
        invalid.finish();
        assertEquals("not json", invalid.getFieldData("fflex").getData());
        ErpRuntimeFlexField flex = (ErpRuntimeFlexField) runtimeEntity.getFlexFieldMap().get("fflex");
        // Only the number and name helper names of `f1` are expected; nothing of `f2` from the
        // deleted row is present.
        assertEquals(Set.of("fflex_f1_number", "fflex_f1_name"), flex.getAllVisibleFlexRefPropNames());
    }

    @Test
    void subjectFlexBatchPathFillsHelperColumnsAndJoinsOnTransform() {
        BizRuntimeEntity runtimeEntity = runtimeEntity(true);
        SubjectFlexFieldDataProcessor processor = new SubjectFlexFieldDataProcessor();
        // Extract mode on the subject scene turns on batch optimisation. The entity's meta then
        // gains the helper column `fflex_f1`.
        processor.prepareParamDatas(params(runtimeEntity, Scene.SUBJECT, true));
        assertTrue(processor.isBatchOptimizationEnabled());
        assertTrue(runtimeEntity.getMetaInfo().getFieldNames().contains("fflex_f1"));
        TableRowObject row = flexRow("{\"f1\":2,\"f2\":\"abc\"}");
        processor.processRow(row);
        // On this path the raw id is stored as the string "2", not resolved to a name; name lookup
        // is left to `transform`.
        assertEquals("2", row.getFieldData("fflex.f1").getData());
        assertEquals("abc", row.getFieldData("fflex.f2").getData());
        TableRowObject invalid = flexRow("{bad");
        ((ComplexFieldData) invalid.getFieldData("fflex")).setInnerFieldData("fflex.f2", "old");
        processor.processRow(invalid);
        assertNull(invalid.getFieldData("fflex.f2").getData());

        // Three rows: id 1 holds flex id '2', id 2 holds '1', and id 3 holds none. After
        // `transform` their names are expected to be the second name, the first name and null.
        DB.execute(DBRoute.base, "CREATE TABLE t5_sub (id BIGINT, fflex_f1 VARCHAR(20), fflex_f1_name VARCHAR(50))", null);
        DB.execute(DBRoute.base, "INSERT INTO t5_sub VALUES (1, '2', NULL), (2, '1', NULL), (3, NULL, NULL)", null);
        processor.transform(new TableInfo("t5_sub"), new IDataTableEngine() { });
        assertEquals(Arrays.asList("客户乙", "客户甲", null), DB.query(DBRoute.base, "SELECT fflex_f1_name FROM t5_sub ORDER BY id", rs -> {
            List<String> names = new ArrayList<>();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
            return names;
        }));
        // Any table left behind with the `t5_sub_` prefix after `transform` would make this count
        // non-zero.
        assertEquals(0, (int) DB.query(DBRoute.base, "SELECT COUNT(*) FROM information_schema.tables WHERE table_name LIKE 't5_sub_%'",
                rs -> rs.next() ? rs.getInt(1) : -1));
        // when the engine refuses the rename after the old table is dropped, the joined rows are kept
        DB.execute(DBRoute.base, "CREATE TABLE t5_sub2 AS SELECT * FROM t5_sub", null);
        // The engine wraps the connection in a proxy. Every `Statement` it returns is wrapped too,
        // so a call whose first argument begins with "ALTER" throws, while all other calls go
        // through.
        IDataTableEngine refusesRename = new IDataTableEngine() {
            public Connection getConnectionForWrite(TableInfo tableInfo) throws SQLException {
                Connection con = DB.getConnection();
                return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class}, (p, m, a) -> {
                    Object result = m.invoke(con, a);
                    return !(result instanceof Statement) ? result : Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[]{Statement.class}, (sp, sm, sa) -> {
                                if (sa != null && String.valueOf(sa[0]).startsWith("ALTER")) {
                                    throw new SQLException("rename refused");
                                }
                                return sm.invoke(result, sa);
                            });
                });
            }
        };
        // The failure must surface as a `RuntimeException` from `transform`.
        assertThrows(RuntimeException.class, () -> processor.transform(new TableInfo("t5_sub2"), refusesRename));
        // All three joined rows must still be present in `t5_sub2_joined` after the refused
        // rename.
        assertEquals(3, (int) DB.query(DBRoute.base, "SELECT COUNT(*) FROM t5_sub2_joined", rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
