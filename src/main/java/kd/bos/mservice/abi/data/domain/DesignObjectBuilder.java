/*
 * Turns Qing analysis metadata, made of entry entities and their columns, into design-time model
 * objects: either a DesigntimeDataObject or a Box. Both build methods run the same pipeline over
 * shared instance maps. They register unique property names, record each entity's primary key
 * field, create one Entity per entry entity, link each child to its parent with a one-to-many
 * Relation, convert every column into a Property, and finally attach an extension provider. Each
 * step reads maps filled by earlier ones, so the order is fixed. The maps are never cleared, so a
 * second build on one instance keeps counting names from the first.
 */
package kd.bos.mservice.abi.data.domain;

import com.kingdee.abi.data.model.designtime.AbstractEntity;
import com.kingdee.abi.data.model.designtime.AbstractSource;
import com.kingdee.abi.data.model.designtime.Box;
import com.kingdee.abi.data.model.designtime.DesigningDataType;
import com.kingdee.abi.data.model.designtime.Entity;
import com.kingdee.abi.data.model.designtime.ForeignKey;
import com.kingdee.abi.data.model.designtime.Property;
import com.kingdee.abi.data.model.designtime.Relation;
import com.kingdee.abi.data.model.designtime.TreeProperty;
import com.kingdee.abi.data.model.runtime.IPropertyFilter;
import com.kingdee.abi.data.model.vo.DesigntimeDataObject;
import com.kingdee.abi.util.NameUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.entity.qing.ComplexField;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.FlexField;
import kd.bos.entity.qing.QingMeta;
import kd.bos.mservice.abi.bill.data.FieldTypeUtil;
import kd.bos.mservice.abi.data.model.ERPCloudEntityAssociateName;
import kd.bos.mservice.abi.data.model.ERPCloudEntitySource;
import kd.bos.mservice.abi.data.model.ErpCloudEntityExtension;
import kd.bos.mservice.abi.data.model.ErpEntityExtensionProvider;

/**
 * 将editor Field的信息转换成设计时对象的工具类
 */
public class DesignObjectBuilder {

    // 实体名称(表名)下 字段实际显示名 重复时的名称序号, key为实体Key, value为表中字段的命名序号
    private Map<String,Map<String,Integer>> repeatedNameIndexs = new HashMap<String,Map<String,Integer>>(10);

    //将编辑器数据转换成根据的字段key对象, 如果字段实际名称在实体名称下重复的话，将会在末尾添加字段
    private Map<String,String> fieldKeyToPureKeyMap = new HashMap<String,String>(10);

    //实体名称重复,在末尾添加的数字，需要累加
    private Map<String, Integer> repeatedEntryEntityNameIndex = new HashMap<String, Integer>(10);

    /**
     * Result of buildDesigntimeDataObject; only that method fills it, and the same instance is
     * returned each time.
     */
    private DesigntimeDataObject designtimeDataObject = new DesigntimeDataObject();

    /**
     * Result of buildBox, filled with one randomly named source plus the entities and relations.
     */
    private Box box = new Box();

    /**
     * Entity key to its primary key field key; read by prepareRelation and also handed whole to
     * every entity extension.
     */
    private Map<String,String> entityPkFieldMap = new HashMap<String, String>(10);

    /**
     * Entity key to the Entity built in prepareEntity; used to place properties and to find parent
     * entities.
     */
    private Map<String,Entity> entityMap = new HashMap<String, Entity>(10);

    /**
     * Per-entity flex fields; prepareEntity creates an empty list for each entity, so later steps
     * can add directly.
     */
    private Map<String,List<FlexField>> entityFlexFields = new HashMap<String, List<FlexField>>();

    //这里只需要收集分录的complex Fields,内部返回构成为树形结构的TreeProperty
    private Map<String,List<ComplexField>> entityComplexFields = new HashMap<String, List<ComplexField>>();

    /**
     * Every column of each entity, including those left out of the Qing data model.
     */
    private Map<String, List<Field>> entityFields = new HashMap<String, List<Field>>();

    //实体的项目类型字段,key为实体key,值为字段的key
    private Map<String,Set<String>> entityItemClassFields = new HashMap<String,Set<String>>();

    /**
     * 根据实体表结构 生产设计时对象
     */
    public DesigntimeDataObject buildDesigntimeDataObject(QingMeta qingMeta, AbstractSource source,String nodePath,String entityNumber){
        // With no metadata, a placeholder entity named after entityNumber and with no properties
        // is returned; source must still be non-null because its name is read.
        if(qingMeta == null){
            // 元数据为空,也需要生成一个空的实体信息给前端显示
            Entity entity = new Entity();
            entity.setAlias(entityNumber);
            entity.setAssociateName(entityNumber);
            entity.setCommentInfo(entityNumber);
            entity.setName(entityNumber);
            entity.setSource(source.getName());
            entity.setProperties(new ArrayList<>());
            this.designtimeDataObject.setEntity(entity);
            return this.designtimeDataObject;
        }

        List<Field> fields = qingMeta.getColumns();

        //在每个实体下面，相同的字段Key 生成的字段名称如果存在重名，进行顺序编号
        prepareFieldPureName(fields);

        List<EntryEntity> entryEntities = qingMeta.getEntryEntities();

        //获取每个实体的Pk字段名称(生成外键关系时需要一起)
        prepareEntityPkField(entryEntities);

        //构造设计时实体对象
        List<AbstractEntity> entities = prepareEntity(entryEntities,source,nodePath);
        // prepareEntity only creates Entity instances, so this cast always holds.
        for (AbstractEntity entity : entities){
            designtimeDataObject.addEntity((Entity) entity);
        }

        //生成外键关联关系
        List<Relation> relations = this.prepareRelation(entryEntities);
        designtimeDataObject.setRelations(relations);

        //根据字段信息 生成属性对象
        this.prepareEntityProperty(fields, new HashMap<>());

        // Must run after the properties exist, because it marks the first property of each entity
        // as its primary key.
        this.prepareEntityExtension(entryEntities);

        return designtimeDataObject;
    }

    //根据元数据构造Box
    public Box buildBox(QingMeta qingMeta, String formId) {
        // Returns null, not an empty box, when there is no metadata.
        if(qingMeta == null){
            return null;
        }
        List<AbstractSource> sources = new ArrayList<>();
        // Each call makes a fresh source with a random UUID name, so sources from different calls
        // get different names.
        ERPCloudEntitySource source = new ERPCloudEntitySource();

        //数据源名称使用随机uuid
        source.setName(UUID.randomUUID().toString());
        sources.add(source);
        this.box.setSources(sources);

        List<Field> fields = qingMeta.getColumns();

        //在每个实体下面，相同的字段Key 生成的字段名称如果存在重名，进行顺序编号
        prepareFieldPureName(fields);

        List<EntryEntity> entryEntities = qingMeta.getEntryEntities();

        //获取每个实体的Pk字段名称(生成外键关系时需要一起)
        prepareEntityPkField(entryEntities);

        //构造设计时实体对象实体
        List<AbstractEntity> entities = prepareEntity(entryEntities,source,null);
        // Entities were built with no node path, so each associate name is the plain entity key.
        this.box.setEntities(entities);

        //生成外键关联关系
        List<Relation> relations = this.prepareRelation(entryEntities);
        this.box.setRelations(relations);

        //获取实际输出到Qing的字段类型
        Map<String,DesigningDataType> outputDataTypeMap =  getOutputDataTypeMap(formId);

        //根据字段信息 生成属性对象
        this.prepareEntityProperty(fields,outputDataTypeMap);

        this.prepareEntityExtension(entryEntities);

        return this.box;
    }

    /**
     * Registers a unique property name for every column and for the inner fields of complex
     * columns, keyed as "entityKey.fieldKey". Numbering is scoped per entity: a repeated key in
     * another entity starts its own count, while a complex field's inner names share the counter
     * of their owning entity.
     */
    private void prepareFieldPureName(List<Field> fields) {
        for(Field field : fields){
            String fieldEntityName = field.getEntity();
            Map<String,Integer> repeatedNameIndex = this.repeatedNameIndexs.get(fieldEntityName);
            if(null == repeatedNameIndex){
                repeatedNameIndex = new HashMap<String, Integer>();
                this.repeatedNameIndexs.put(fieldEntityName,repeatedNameIndex);
            }

            String fieldName = field.getEntity() + "." + field.getKey();
            String pureKey = NameUtil.getPureName(field.getKey(),repeatedNameIndex);

            this.fieldKeyToPureKeyMap.put(fieldName,pureKey);

            // 处理复合字段的内部字段
            if (field instanceof ComplexField) {
                ComplexField complexField = (ComplexField) field;
                for (Field child : complexField.getInnerFields()) {
                    // Inner fields are keyed under the complex field's entity, which is the key
                    // prepareEntityProperty later uses to look them up.
                    String childFieldName = complexField.getEntity() + "." + child.getKey();
                    String childPureName = NameUtil.getPureName(child.getKey(), repeatedNameIndex);
                    this.fieldKeyToPureKeyMap.put(childFieldName, childPureName);
                }
            }
		}
    }

    /**
     * Records each entry entity's pk field name; if an entity key appears twice, the last one is
     * kept.
     */
    private void prepareEntityPkField(List<EntryEntity> entryEntities) {
        for(EntryEntity entryEntity : entryEntities){
            String entityKey = entryEntity.getKey();
            String pkFieldName = entryEntity.getPkFieldName();

            this.entityPkFieldMap.put(entityKey,pkFieldName);
        }
    }

    /**
     * Creates one Entity per entry entity, plus the empty per-entity collections that later steps
     * fill. Entity names go through a counter shared by the whole builder, so two entries with the
     * same key get distinct names.
     */
    private List<AbstractEntity> prepareEntity(List<EntryEntity> entryEntities,AbstractSource source,String nodePath) {
        List<AbstractEntity> entities = new ArrayList<AbstractEntity>(10);
        for(EntryEntity entryEntity : entryEntities){
            Entity entity = new Entity();
            entity.setSource(source.getName());
            String entityKey = entryEntity.getKey();
            // 指定节点路径时关联名称使用JSON编码
            if (nodePath != null) {
                ERPCloudEntityAssociateName associateName = new ERPCloudEntityAssociateName(nodePath,entityKey);
                entity.setAssociateName(associateName.encodeToJsonString());
            } else {
                entity.setAssociateName(entityKey);
            }
            LocaleString name = entryEntity.getName();
            // The alias is the localized display name, while the comment info keeps the raw key.
            String alias = name.getLocaleValue();
            entity.setAlias(alias);
            entity.setCommentInfo(entityKey);
            entity.setName(NameUtil.getPureName(entityKey,this.repeatedEntryEntityNameIndex));
            String parentKey = entryEntity.getParentKey();
            // The parent is kept as a raw key and is null for a root entity.
            entity.setParentName(parentKey);
            entities.add(entity);
            this.entityMap.put(entityKey,entity);
            this.entityFlexFields.put(entityKey,new ArrayList<FlexField>());
            this.entityComplexFields.put(entityKey,new ArrayList<ComplexField>());
            this.entityFields.put(entityKey, new ArrayList<Field>());
            this.entityItemClassFields.put(entityKey, new HashSet<String>());
        }

        return entities;
    }

    /**
     * Builds one From1ToN relation per child entity, joining the parent's pk column to the column
     * with the same key in the child. Example: parent "head" with pk field "fid" and child "entry"
     * give from "head.fid" to "entry.fid", each mapped to its registered name. If the child has no
     * such column, the to-property is null.
     */
    private List<Relation> prepareRelation(List<EntryEntity> entryEntities){
        //必须从子实体跟父实体关联
        List<Relation> relations = new ArrayList<Relation>(10);
        for(EntryEntity entryEntity : entryEntities){
            String parentKey = entryEntity.getParentKey();
            // Root entities have no parent and produce no relation.
            if(null == parentKey){
                continue;
            }

            String entityKey = entryEntity.getKey();
            Relation relation = new Relation();
            String parentPKKey = this.entityPkFieldMap.get(parentKey);

            String fromProperty = this.fieldKeyToPureKeyMap.get(parentKey + '.' + parentPKKey);
            String toProperty = this.fieldKeyToPureKeyMap.get(entityKey + '.' + parentPKKey);

            relation.setFromEntity(parentKey);
            relation.setFromPointKeepFifthWheel(true);
            relation.setFromProperty(fromProperty);
            relation.setToEntity(entityKey);
            relation.setToProperty(toProperty);
            relation.setToPointKeepFifthWheel(false);
            relation.setRelated(Relation.Related.From1ToN);
            relations.add(relation);
        }

        return relations;
    }

    /**
     * Turns each column into a Property on its entity and sets its type, precision, native type,
     * enum values and foreign key. It then adds markers that other code reads through extension
     * data. prepareFieldPureName and prepareEntity must have run first.
     */
    private void prepareEntityProperty(List<Field> fields,Map<String,DesigningDataType> outputDataTypeMap) {

        // Alias numbering runs across all entities in one call, unlike property names, which are
        // numbered per entity.
        Map<String, Integer> aliasRepeatTimeMap = new HashMap<String, Integer>();

        for(Field field : fields){
            String entryEntityName = field.getEntity();

            // Every column of a listed entity is recorded here, even one whose property is later
            // left out of the entity's list; a column of an unlisted entity goes nowhere.
            this.entityFields.getOrDefault(entryEntityName, new ArrayList<Field>()).add(field);

            Entity entity = this.entityMap.get(entryEntityName);
            if(null != entity){

                List<Property> properties = entity.getProperties();
                if(null == properties){
                    properties = new ArrayList<>();
                    entity.setProperties(properties);
                }

                // The property is built in full even when the field is not in the Qing data model;
                // it is then reachable only through the field's custom info and tree properties.
                Property property = new Property();

                if(field.isSupportQingDataModel()){
                    properties.add(property);
                }

                String fieldName = field.getEntity() + "." + field.getKey();
                property.setName(this.fieldKeyToPureKeyMap.get(fieldName));
                property.setAssociateName(field.getKey());
                // 别名在重复时进行顺序编号
                String alias = NameUtil.getPureName(field.getAlias(),aliasRepeatTimeMap);
                property.setAlias(alias);
                property.setCommentInfo(field.getKey());

                // The type comes from the field code first; enum values and the multi-basedata
                // marker below may override it with STRING.
                property.setDataType(FieldTypeUtil.getDesignDataType(field.getFieldType()));

                // buildDesigntimeDataObject passes an empty map, so its properties never get an
                // appointed type.
                if(outputDataTypeMap.get(fieldName) != null){
                    property.setAppointedDataType(outputDataTypeMap.get(fieldName));
                }

                setPrecision(field,property);

                setNativeDataType(field,property);

                setEnumDataIfExist(field,property);

                //基础资料字段需要设置ForeignKey
                setForeignKey(field,property);

                // Field and property point at each other: metaField on the property, qingProperty
                // on the field.
                property.addExtensionData("metaField", field);

                field.addCustomInfo("qingProperty", property);

                property.addExtensionData("isOrmSupported", field.isSupportOrm());
                property.addExtensionData("isDataModelSupported", field.isSupportQingDataModel());
                // 不支持ORM的字段记录其依赖字段的属性名
                if (!field.isSupportOrm()) {
                    Field dependencyField = (Field) field.getCustomInfo("dependencyField");
                    if (null != dependencyField) {
                        // The dependency is looked up under its own entity, so it may point at a
                        // column of another entity.
                        String dependencyPropName = this.fieldKeyToPureKeyMap.get(dependencyField.getEntity() + '.' + dependencyField.getKey());
                        property.addExtensionData("fromOriginPropName", dependencyPropName);
                    }
                }

                // Flex fields become tree roots built from flexRefProps, and the continue skips
                // every marker below for them.
                if(field instanceof FlexField){
                    property.addExtensionData("isFlexField", Boolean.TRUE);
                    this.entityFlexFields.get(entryEntityName).add((FlexField) field);

                    //创建树形属性
                    List<Property> subRefProps = (List<Property>) field.getCustomInfo("flexRefProps");
                    entity.getTreeNodeProperties().add(new TreeProperty(property,subRefProps,0));
                    continue;
                }else if(field instanceof ComplexField){

                    // Complex fields become trees whose children are new properties for the inner
                    // fields, selected unless hidden.
                    ComplexField complexField = (ComplexField) field;
                    this.entityComplexFields.get(entryEntityName).add(complexField);

                    List<Field> innerFields = complexField.getInnerFields();
                    List<Property> innerProps = new ArrayList<>(10);
                    for(Field innerField : innerFields){
                        Property innerProperty = new Property();
                        //内部字段的名称,必须从complex的实体中获取
                        String innerFieldName = complexField.getEntity() + "." + innerField.getKey();

                        innerProperty.setName(this.fieldKeyToPureKeyMap.get(innerFieldName));
                        innerProperty.setAssociateName(innerField.getKey());
                        innerProperty.setSelected(!innerField.isHide());
                        innerProperty.setAlias(innerField.getAlias());
                        innerProperty.setDataType(FieldTypeUtil.getDesignDataType(innerField.getFieldType()));
                        innerProps.add(innerProperty);
                    }
                    TreeProperty treeProperty = new TreeProperty(property,innerProps,1);
                    entity.getTreeNodeProperties().add(treeProperty);
                }

                // 多基础资料字段
                if (null != field.getCustomInfo("MulBaseData")) {
                    // Overrides both the type and any enum set earlier, so a multi-basedata field
                    // always ends up as a plain string.
                    property.setDataType(DesigningDataType.STRING);
                    property.addExtensionData("isMulBasedataField", Boolean.TRUE);
                    property.setEnumValue(null);
                    property.setIsVoidEnumProp(true);
                }

                // 项目类型解析字段
                Object isItemClass = field.getCustomInfo("typeAnalyseField");
                if (null != isItemClass) {
                    // Keys collected here reach the entity extension as its item class field
                    // names.
                    property.addExtensionData("isItemClass", true);
                    // 记录项目类型字段
                    this.entityItemClassFields.get(entryEntityName).add(field.getKey());
                }

                // 行政区域字段
                Object adminDivisionInfo = field.getCustomInfo("admin_division_field");
                if (null != adminDivisionInfo) {
                    property.addExtensionData("isAdminDivision", true);
                }

                // 多选下拉字段
                Object mulComboField = field.getCustomInfo("mul_combo_field");
                if (null != mulComboField) {
                    property.addExtensionData("isMulCombo", true);
                }
            }
        }
    }

    /**
     * 设置属性的数据库原生数据类型名称
     */
    private void setNativeDataType(Field field, Property property) {
        // 优先使用字段指定的原生类型
        Object nativeDataType = field.getCustomInfo("nativeDataType");
        // An explicit, non-blank nativeDataType custom info wins; blank or non-String values fall
        // through to the code-based default.
        if (nativeDataType instanceof String) {
            String typeStr = ((String) nativeDataType).trim();
            if (!typeStr.isEmpty()) {
                property.setNativeDataType(typeStr);
                return;
            }
        }
        int fieldType = field.getFieldType();
        // Codes outside 1 to 6 leave the native type unset.
        switch (fieldType) {
            case 1:
                property.setNativeDataType("VARCHAR");
                break;
            case 2: {
                // 有小数位时使用DECIMAL
                Object scale = field.getCustomInfo("scale");
                // Scale 2 gives DECIMAL; a scale of 0, a missing scale or a non-numeric scale
                // gives DOUBLE.
                if (scale instanceof Number && ((Number)scale).intValue() > 0) {
                    property.setNativeDataType("DECIMAL");
                }else {
                    property.setNativeDataType("DOUBLE");
                }
                break;
            }
            case 3:
                property.setNativeDataType("BIGINT");
                break;
            case 4:
                property.setNativeDataType("TIMESTAMP");
                break;
            case 5:
                property.setNativeDataType("DATE");
                break;
            case 6:
                property.setNativeDataType("BOOLEAN");
                break;
        }
    }

    /**
     * 设置属性列的精度与规模
     */
    private void setPrecision(Field field,Property property) {
        // Only Number values count and intValue truncates them; missing or non-numeric entries
        // leave precision and scale untouched.
        Object precision = field.getCustomInfo("precision");
        if(precision instanceof Number){
            property.setPrecision(((Number)precision).intValue());
        }
        Object scale = field.getCustomInfo("scale");
        if(scale instanceof Number){
            property.setScale(((Number) scale).intValue());
        }
    }

    private void setForeignKey(Field field,Property property) {
        String refEntity = field.getRefEntity();
        // Only fields with a non-empty reference entity get a foreign key, always keyed on "id"
        // and displayed by "name".
        if(refEntity == null || refEntity.isEmpty()){
            return;
        }

        ForeignKey foreignKey = new ForeignKey();
        foreignKey.setEntityAssociateName(refEntity);
        foreignKey.setPkPropertyName("id");
        foreignKey.setDisplayPropertyName("name");
        property.setForeignKey(foreignKey);
    }

    private void setEnumDataIfExist(Field field,Property property) {
        // Copies enum labels in the current locale and drops entries with a null label; an empty
        // but non-null map still sets an empty enum and the STRING type.
        Map<String, LocaleString> enumItems = field.getEnumItems();
        if(enumItems != null){
            Map<String,String> enumValue = new HashMap<String,String>();

            for(Map.Entry<String,LocaleString> entry:enumItems.entrySet()){
                LocaleString value = enumItems.get(entry.getKey());
                if(value != null){
                    String name = value.getLocaleValue();
                    enumValue.put(entry.getKey(),name);
                }
            }

            property.setEnumValue(enumValue);
            //有enum值，用string类型来表示。
            property.setDataType(DesigningDataType.STRING);
        }

    }

    /**
     * Gives each entity an extension provider carrying its flex, complex and item class fields and
     * all its columns. It runs last because it reads every per-entity collection and the finished
     * properties.
     */
    private void prepareEntityExtension(List<EntryEntity> entryEntities) {
        for(EntryEntity entryEntity : entryEntities){
            ErpCloudEntityExtension extension = new ErpCloudEntityExtension();

            String entryKey = entryEntity.getKey();
            Entity entity = this.entityMap.get(entryKey);

            Entity parentEntity = null;
            if(entryEntity.getParentKey() != null){
                parentEntity = this.entityMap.get(entryEntity.getParentKey());
            }
            // A root entity passes null as parent, so only its own pk is marked.
            this.initPkPropAndFkProp(entity,parentEntity);
            extension.setFlexFieldList(this.entityFlexFields.get(entryKey));
            extension.setTotalEntityColumns(this.entityFields.get(entryKey));
            extension.setItemClassFieldNames(this.entityItemClassFields.get(entryKey));
            extension.setComplexFields(this.entityComplexFields.get(entryKey));
            // All extensions share this same pk map instance.
            extension.setEntityPkFieldMap(this.entityPkFieldMap);

            ErpEntityExtensionProvider provider = new ErpEntityExtensionProvider(extension);

            entity.setExtensionProvider(provider);
        }
    }


    /**
     * Marks the first property as the entity's pk. For a child, it also marks the property whose
     * associate name equals that of the parent's first property as the parent pk link. The order
     * of properties therefore decides which column counts as the pk.
     */
    private void initPkPropAndFkProp(Entity entity,Entity parentEntity){
        Property localPk = entity.getProperties().get(0);
        localPk.addExtensionData("isPkProperty",true);

        // Declared final so that the anonymous filter below can capture it.
        final Property parentPk = null == parentEntity?null:parentEntity.getProperties().get(0);
        if(null != parentPk){

            Property parentPkProperty = entity.getProperties(new IPropertyFilter() {
                @Override
                public boolean doFilter(Property property) {
                    return property.getAssociateName().equals(parentPk.getAssociateName());
                }
            });
            if(null != parentPkProperty){
                parentPkProperty.addExtensionData("isParentPkProperty",true);
            }

        }
    }

    /**
     * Loads the form's entity type and walks its analysis fields, skipping those whose property
     * does not support Qing analysis.
     */
    private Map<String,DesigningDataType> getOutputDataTypeMap(String formId){
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        List<AnalysisField> analysisFields = EntityTypeUtil.getInstance().getAnalysisField(dataEntityType);

        Map<String,DesigningDataType> fieldOutputDataTypeMap = new HashMap<String,DesigningDataType>(10);
        for(int i = 0;i < analysisFields.size(); i++){
            AnalysisField analysisField = analysisFields.get(i);
            IDataEntityProperty fieldProp;
            // Fields that reference another entity are checked through their source property, and
            // other fields through their own property.
            if(null != analysisField.getRefEntityId()){
                fieldProp = analysisField.getSrcFieldProp();
            }else{
                fieldProp = analysisField.getFieldProp();
            }

            if(fieldProp instanceof IFieldHandle && !((IFieldHandle)fieldProp).isSupportQingAnalysis()){
                continue;
            }
        }

        return fieldOutputDataTypeMap;
    }

}
