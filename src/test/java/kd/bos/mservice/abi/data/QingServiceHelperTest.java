/*
 * Tests QingServiceHelper and DesignObjectBuilder against the EntityMetaTestData schema. They
 * cover analysis metadata for t5_order and its entry, column filtering by field rules, fields
 * picked out by permission rules and column-comment kinds, flex field expansion, and turning the
 * metadata into a designtime object and a box. Visible columns depend on the user: 1001 has a
 * field rule on customer and 7 has none, so several tests compare the two.
 */
package kd.bos.mservice.abi.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.kingdee.abi.data.model.designtime.Box;
import com.kingdee.abi.data.model.designtime.DesigningDataType;
import com.kingdee.abi.data.model.designtime.Entity;
import com.kingdee.abi.data.model.designtime.Property;
import com.kingdee.abi.data.model.designtime.Relation;
import com.kingdee.abi.data.model.vo.DesigntimeDataObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.FlexField;
import kd.bos.entity.qing.FlexFieldDetail;
import kd.bos.entity.qing.QingMeta;
import kd.bos.mservice.abi.data.domain.DesignObjectBuilder;
import kd.bos.mservice.abi.data.model.ERPCloudEntityAssociateName;
import kd.bos.mservice.abi.data.model.ERPCloudEntitySource;
import kd.bos.mservice.abi.data.model.ErpCloudEntityExtension;
import kd.bos.mservice.abi.data.util.QingServiceHelper;

class QingServiceHelperTest {

    static final String ORDER = EntityMetaTestData.ORDER;

    /**
     * Runs once before the tests; create() does nothing when the tables already exist.
     */
    @BeforeAll
    static void data() {
        EntityMetaTestData.create();
    }

    /**
     * Metadata as user 1001 sees it, with the third argument null as everywhere in these tests.
     */
    static QingMeta meta() {
        return QingServiceHelper.queryAnalysisMeta("app", ORDER, null, EntityMetaTestData.user("1001"));
    }

    @Test
    void analysisMetaHasEntitiesKeysAndReadableFieldsOnly() {
        QingMeta meta = meta();
        // The header comes first and its entry second; the entry points back to the header through
        // its parent key.
        assertEquals(Arrays.asList(ORDER, "t5_order_entry"),
                meta.getEntryEntities().stream().map(e -> e.getKey()).collect(Collectors.toList()));
        assertEquals("id", meta.getEntryEntities().get(0).getPkFieldName());
        assertEquals(ORDER, meta.getEntryEntities().get(1).getParentKey());
        // Keys are entity, a dot, then field key; toMap throws on duplicates, so every entity/key
        // pair must be unique.
        Map<String, Field> columns = meta.getColumns().stream().collect(Collectors.toMap(f -> f.getEntity() + "." + f.getKey(), f -> f));
        // user 1001 may not read the customer, nor its name
        assertFalse(columns.containsKey(ORDER + ".customer"));
        assertFalse(columns.containsKey(ORDER + ".customer.name"));
        // Precision 18 and the BigDecimal type come from the DECIMAL(18,2) amount column.
        assertEquals(18, columns.get(ORDER + ".amount").getCustomInfo("precision"));
        assertEquals("java.math.BigDecimal", columns.get(ORDER + ".amount").getCustomInfo("nativeDataType"));
        // Entry fields repeat the entry name inside their key. The entry's own key eid is aliased
        // PK, and its link to the header shows as id, aliased with the header's table comment
        // followed by FK.
        assertEquals("PK", columns.get("t5_order_entry.t5_order_entry.eid").getAlias());
        assertEquals("订单FK", columns.get("t5_order_entry.id").getAlias());
        assertTrue(columns.containsKey("t5_order_entry.t5_order_entry.qty"));
        // another user reads the customer, with its name through the reference
        QingMeta all = QingServiceHelper.queryAnalysisMeta("app", ORDER, null, EntityMetaTestData.user("7"));
        assertTrue(all.getColumns().stream().anyMatch(f -> f.getKey().equals("customer.name")));
        // An entity with no table yields null, not empty metadata.
        assertNull(QingServiceHelper.queryAnalysisMeta("app", "t5_none", null, EntityMetaTestData.user("7")));
        // without a user context, the request's user is the one whose rules apply
        RequestContext.get().setCurrUserId(1001L);
        assertFalse(QingServiceHelper.queryAnalysisMeta("app", ORDER, null).getColumns().stream().anyMatch(f -> f.getKey().equals("customer")));
    }

    @Test
    void cannotReadFieldsByRuleAndReferencePrefix() {
        // A name is unreadable when it equals the ruled field or starts with it plus a dot.
        // customerx shares the prefix without the dot, so it stays readable.
        Set<String> cannot = QingServiceHelper.collectCannotReadField(
                Arrays.asList("customer", "customer.name", "customerx", "amount"), 1001, "app", ORDER);
        assertEquals(new HashSet<>(Arrays.asList("customer", "customer.name")), cannot);
        // Given the entity type, customer.id is dropped as well, leaving only amount for 1001.
        // User 7 keeps all four names.
        List<String> allowed = QingServiceHelper.filterCannotReadField(
                new String[]{"customer", "customer.id", "customer.name", "amount"},
                EntityMetadataCache.getDataEntityType(ORDER), 1001, "app", ORDER);
        assertEquals(Arrays.asList("amount"), allowed);
        assertEquals(4, QingServiceHelper.filterCannotReadField(new String[]{"customer", "customer.id", "customer.name", "amount"},
                EntityMetadataCache.getDataEntityType(ORDER), 7, "app", ORDER).size());
    }

    @Test
    void permissionRuleFieldsAndFieldKinds() {
        // The names come from three rule tables: org from the entity dimension, status from the
        // data-rule filter and billno from the operation-rule filter.
        assertEquals(new HashSet<>(Arrays.asList("org", "status", "billno")), new HashSet<>(QingServiceHelper.getPermCtrlFields(ORDER)));
        assertTrue(QingServiceHelper.getPermCtrlFields("").isEmpty());
        // Each kind is read from the column comment: item is marked itemclass, region
        // admindivision and tags mulcombo.
        assertEquals(Set.of("item"), QingServiceHelper.getItemClassFields(ORDER).keySet());
        assertEquals(Set.of("region"), QingServiceHelper.getAdminDivisionFields(ORDER).keySet());
        assertEquals(Set.of("tags"), QingServiceHelper.getMulComboFields(ORDER).keySet());
    }

    @Test
    void flexBaseDataTypeAndDetail() throws Exception {
        // f1's flex property names t5_cust as its base data; f2 names none, so the result is null.
        assertEquals("t5_cust", QingServiceHelper.getFlexBaseDataType("f1").getEntityName());
        assertNull(QingServiceHelper.getFlexBaseDataType("f2"));
        FlexField flex = EntityMetaTestData.flexField();
        Set<String> invalid = new HashSet<>();
        // Output keys are the flex column key, an underscore and the property key. The base-data
        // property f1 expands into _number and _name from t5_cust: id 1 gives C1 and 客户甲. f2 is
        // copied as text.
        FlexFieldDetail detail = QingServiceHelper.convertToFlexDetail(flex, "{\"f1\":1,\"f2\":\"abc\"}", invalid, false);
        assertEquals(Map.of("fflex_f1_number", "C1", "fflex_f1_name", "客户甲", "fflex_f2", "abc"), detail.getInnerFlexPropDatas());
        // a disabled base data is still shown once, and remembered as invalid
        detail = QingServiceHelper.convertToFlexDetail(flex, "{\"f1\":2}", invalid, false);
        assertEquals("客户乙", detail.getInnerFlexPropDatas().get("fflex_f1_name"));
        assertEquals(Set.of("f1_2"), invalid);
        // The trailing set of property keys limits the output to f2, although the JSON also
        // carries f1.
        assertTrue(QingServiceHelper.convertToFlexDetail(flex, "{\"f1\":2,\"f2\":\"x\"}", invalid, false, Set.of("f2"))
                .getInnerFlexPropDatas().keySet().equals(Set.of("fflex_f2")));
        assertTrue(QingServiceHelper.isSupportQingAnalysis(ORDER));
    }

    @Test
    void designObjectFromMeta() {
        ERPCloudEntitySource source = new ERPCloudEntitySource();
        source.setName("src");
        String nodePath = ERPCloudEntityAssociateName.createEntityPath(Arrays.asList("cloud", "app", ORDER));
        // Uses user 7's metadata, so customer and its reference fields are included.
        QingMeta meta = QingServiceHelper.queryAnalysisMeta("app", ORDER, null, EntityMetaTestData.user("7"));
        // a column of an entity that the meta does not list is left out
        Field stray = new Field();
        stray.setKey("x");
        stray.setEntity("t5_other");
        meta.getColumns().add(stray);
        // The stray t5_other column is dropped, so only the header and entry become entities.
        DesigntimeDataObject object = new DesignObjectBuilder().buildDesigntimeDataObject(meta, source, nodePath, ORDER);
        assertEquals(2, object.getEntities().size());
        Entity order = object.getEntities().get(0);
        assertEquals("订单", order.getAlias());
        // The associate name is JSON holding the node path and entry name. Decoding it gives back
        // the entity number and the app id taken from the path.
        assertEquals(ORDER, ERPCloudEntityAssociateName.decodeFormJson(order.getAssociateName()).getEntryEntityName());
        assertEquals("app", ERPCloudEntityAssociateName.decodeFormJson(order.getAssociateName()).getAppId());
        Map<String, Property> props = order.getProperties().stream().collect(Collectors.toMap(Property::getAssociateName, p -> p));
        assertTrue(props.get("id").isPkProperty());
        assertEquals(DesigningDataType.NUMBER, props.get("amount").getDataType());
        assertEquals("java.math.BigDecimal", props.get("amount").getNativeDataType());
        // The foreign key follows the REFERENCES t5_cust clause. The enum map comes from the A and
        // B pairs in the status comment, and status keeps the string type.
        assertEquals("t5_cust", props.get("customer").getForeignKey().getEntityAssociateName());
        assertEquals(Map.of("A", "草稿", "B", "已审核"), props.get("status").getEnumValue());
        assertEquals(DesigningDataType.STRING, props.get("status").getDataType());
        // One 1:N relation joins the header's id to the entry's parent column, which is exposed
        // under the name id.
        Relation relation = object.getRelations().get(0);
        assertEquals(Relation.Related.From1ToN, relation.getRelated());
        assertEquals(ORDER, relation.getFromEntity());
        assertEquals("id", relation.getFromProperty());
        assertEquals("id", relation.getToProperty());
        Entity entry = object.getEntities().get(1);
        assertEquals(ORDER, entry.getParentName());
        assertTrue(entry.getProperties().get(0).isPkProperty());
        // The entry's first property is its own key eid; the second is the link to the header,
        // flagged in its extension props.
        assertEquals(Boolean.TRUE, entry.getProperties().get(1).getExtensionProps().get("isParentPkProperty"));
        ErpCloudEntityExtension extension = (ErpCloudEntityExtension) entry.getExtension(ErpCloudEntityExtension.class);
        // The extension maps the entry name to its prefixed primary key and lists three columns
        // for the entry.
        assertEquals("t5_order_entry.eid", extension.getEntityPkFieldMap().get("t5_order_entry"));
        assertEquals(3, extension.getTotalEntityColumns().size());
    }

    @Test
    void boxFromMetaAndPlaceholderWithoutMeta() {
        // The box wraps the same metadata: one source, the header as first entity and the single
        // header-to-entry relation.
        Box box = new DesignObjectBuilder().buildBox(meta(), ORDER);
        assertEquals(1, box.getSources().size());
        assertEquals(ORDER, box.getEntities().get(0).getAssociateName());
        assertEquals(1, box.getRelations().size());
        // With null metadata no box is built. The designtime object still gets one entity, named
        // by the last argument and with no properties.
        assertNull(new DesignObjectBuilder().buildBox(null, ORDER));
        ERPCloudEntitySource source = new ERPCloudEntitySource();
        DesigntimeDataObject empty = new DesignObjectBuilder().buildDesigntimeDataObject(null, source, null, "x");
        assertEquals("x", empty.getEntities().get(0).getName());
        assertTrue(empty.getEntities().get(0).getProperties().isEmpty());
    }
}
