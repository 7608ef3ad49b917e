/*
 * Builds analysis metadata for an entity and runs permission-filtered ORM queries and counts
 * against it, with helpers for flex fields and field-level read restrictions. queryList,
 * countByOrm and getMaxQueryJoinTableCount all start with fieldsControl. It merges the permission
 * filters with the caller's filters and, outside shared-extract mode, rewrites the parameter's
 * select list to drop unreadable fields, so it must run before that list is read.
 * queryAnalysisMeta fills a QingMeta in two passes: parseEntity registers entities and their key
 * columns, then parseField adds readable, supported fields for those entities only. When the
 * tenant property abi.field.mulBasedata is true and a primary key is given, multi-value base data
 * columns are queried separately and joined back on that key.
 */
package kd.bos.mservice.abi.data.util;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.common.trace.TraceSpan;
import com.kingdee.abi.common.trace.TracerUtil;
import com.kingdee.abi.util.CollectionUtils;
import com.kingdee.abi.util.JsonUtil;
import com.kingdee.abi.util.LogUtil;
import com.kingdee.abi.util.SystemPropertyUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.FlexBaseDataProp;
import kd.bos.entity.qing.FlexField;
import kd.bos.entity.qing.FlexFieldDetail;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.abi.data.exception.ERPUsableEntitiesInfoParseException;
import kd.bos.mservice.abi.data.extend.util.EntityFilterExtendUtil;
import kd.bos.mservice.abishared.common.context.IntegratedUserContext;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.metadata.MetadataServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;

public class QingServiceHelper {
   /**
    * Entry key that parseEntity leaves out, so no entry entity or key column is built for it;
    * since it never enters entityNameMap, parseField also drops the fields that belong to it.
    */
   public static final String NAME_VERSION = "name$version";
   private static Log log = LogFactory.getLog(QingServiceHelper.class);

   /**
    * Runs the list query with permission filters applied. The plain path is one ORM query. The
    * multi-value base data path queries the main columns plus the key, builds one set of
    * multi-value columns keyed by the primary key, and left-joins it onto the main rows.
    */
   public static DataSet queryList(UserContext userContext, QueryListParameter queryListParameter) {
      // Tenant switch for the multi-value base data path; any value other than "true"
      // (case-insensitive), including a missing property, parses to false.
      boolean isOpenMulBasedata = Boolean.parseBoolean(SystemPropertyUtil.getTenantProperty("abi.field.mulBasedata"));
      List<QFilter> qFilters = fieldsControl(userContext, queryListParameter);
      ORM orm = new ORMImpl();
      orm.optimization().setRoleOnCostThreshold(500);
      TraceSpan traceSpan = null;
      DataSet dataSet = null;
      String priKey = queryListParameter.getPk();
      // The join needs the primary key as its key, so without one the multi-value path is turned
      // off whatever the tenant setting says.
      if (null == priKey) {
         isOpenMulBasedata = false;
      }

      try {
         traceSpan = TracerUtil.create(Messages.getMLS(userContext, "getDataSetFromORM", "调用ORM获取dataSet", Messages.ProjectName.MSERVICE_ABI));
         traceSpan.addClassMethodAttribute("kd.bos.mservice.abi.data.util.QingServiceHelper.queryDataSet");
         // Opens a thread read scope named "qing"; the finally block always closes it and the
         // trace span, even when a query throws.
         DB.beginThreadRead("qing");
         LogUtil.info("orm.queryDataSet beginThreadRead start.");
         // Read after fieldsControl has run, so this is the select list already stripped of fields
         // the user cannot read.
         String selectFields = queryListParameter.getSelectFields();
         List<String> mulBasedataSelectFields = queryListParameter.getMulBasedataSelectFields();
         if (isOpenMulBasedata && !mulBasedataSelectFields.isEmpty()) {
            List<String> selectFieldsList = Arrays.asList(queryListParameter.getSelectFields().split(","));
            // The key is added only for the query so the join has a key column; with select
            // "name,amount" and key "id", the query selects "name,amount,id".
            if (!selectFieldsList.contains(priKey)) {
               selectFields = selectFields + "," + priKey;
            }

            dataSet = orm.queryDataSet(queryListParameter.getAlgoKey(), queryListParameter.getEntityName(), selectFields, qFilters.toArray(new QFilter[0]), queryListParameter.getOrderBys(), queryListParameter.getTop(), WithEntityEntryDistinctable.get());
            LogUtil.info("orm.queryDataSet start (MulBasedata).");
            DataSet mulBasedataSet = queryMulBasedata(queryListParameter, qFilters, priKey);
            LogUtil.info("orm.queryDataSet end (MulBasedata).");
            // The output columns come from the unextended select list, so the key appears in the
            // result only if the caller selected it.
            String[] selectFieldsArr = StringUtils.split(queryListParameter.getSelectFields(), ",");
            String[] mulBasedataSelectFieldArr = new String[mulBasedataSelectFields.size()];
            mulBasedataSelectFieldArr = mulBasedataSelectFields.toArray(mulBasedataSelectFieldArr);
            // A left join keeps every main row; rows without a match in the multi-value set get
            // nulls in those columns.
            dataSet = dataSet.leftJoin(mulBasedataSet).on(priKey, priKey).select(selectFieldsArr, mulBasedataSelectFieldArr).finish();
         } else {
            dataSet = orm.queryDataSet(queryListParameter.getAlgoKey(), queryListParameter.getEntityName(), selectFields, qFilters.toArray(new QFilter[0]), queryListParameter.getOrderBys(), queryListParameter.getTop(), WithEntityEntryDistinctable.get());
         }

         LogUtil.info("orm.queryDataSet beginThreadRead end.");
      } finally {
         DB.endThreadReadWrite();
         TracerUtil.close(traceSpan);
      }

      return dataSet;
   }

   /**
    * Returns the FID of every main entity whose FISQINGANALYSIS flag is '0'. Any failure, from the
    * query or from the handler, is wrapped in ERPUsableEntitiesInfoParseException.
    */
   public static Set<String> getAllNotSupportQingAnalysis() throws ERPUsableEntitiesInfoParseException {
      try {
         return DB.query(DBRoute.meta, "SELECT FID FROM T_META_MAINENTITYINFO WHERE FISQINGANALYSIS = '0'", new ResultSetHandler<Set<String>>() {
            public Set<String> handle(ResultSet rs) throws SQLException {
               HashSet fids;
               for(fids = new HashSet(); rs.next(); fids.add(rs.getString("FID"))) {
               }

               return fids;
            }
         });
      } catch (Exception e) {
         throw new ERPUsableEntitiesInfoParseException(e);
      }
   }

   /**
    * Defaults to supported: a missing runtime value, undecodable JSON or an absent "qingAnalysis"
    * key all give true, and only an explicit false turns support off.
    */
   public static boolean isSupportQingAnalysis(String entryEntityName) {
      MetadataServiceImpl metadataServiceImpl = new MetadataServiceImpl();
      String businessControlValue = metadataServiceImpl.loadEntityRuntimeMeta(entryEntityName, 21, entryEntityName);
      if (businessControlValue == null) {
         return true;
      } else {
         Map businessControl = JsonUtil.decodeFromString(businessControlValue, Map.class);
         if (businessControl == null) {
            return true;
         } else {
            Boolean isQingAnalysis = (Boolean)businessControl.get("qingAnalysis");
            return isQingAnalysis == null || isQingAnalysis;
         }
      }
   }

   public static boolean hasPermission(long userId, String appId, String entityNumber) {
      return EntityFilterExtendUtil.hasEntityViewPerm(userId, appId, entityNumber);
   }

   /**
    * Turns every key into its String.valueOf form, so a lookup by String.valueOf(value) finds the
    * object whether the cache keyed it by a number or by a string.
    */
   private static Map<String, DynamicObject> convert(Map<Object, DynamicObject> source) {
      Map<String, DynamicObject> result = new HashMap(source.size());
      Iterator iterator = source.entrySet().iterator();

      while(iterator.hasNext()) {
         Entry<Object, DynamicObject> entry = (Entry)iterator.next();
         result.put(String.valueOf(entry.getKey()), entry.getValue());
      }

      return result;
   }

   /**
    * Only value types "1" and "2" count as base data; any other type gives null, which
    * convertToFlexDetail treats as plain text.
    */
   public static FlexBaseDataProp getFlexBaseDataType(FlexProperty flexProperty) {
      if (!flexProperty.getValueType().equals("1") && !flexProperty.getValueType().equals("2")) {
         return null;
      } else {
         String entityName = flexProperty.getValueSource();
         // Type "2" with no value source falls back to bos_assistantdata_detail; type "1" with no
         // source is passed on unchanged.
         if (StringUtils.isEmpty(entityName) && flexProperty.getValueType().equals("2")) {
            entityName = "bos_assistantdata_detail";
         }

         BasedataEntityType dt = (BasedataEntityType)EntityMetadataCache.getDataEntityType(entityName);
         return new FlexBaseDataProp(flexProperty, dt);
      }
   }

   public static FlexBaseDataProp getFlexBaseDataType(String flexBaseDataKey) {
      FlexProperty flexProperty = FlexEntityMetaUtils.getFlexProperty(flexBaseDataKey);
      return getFlexBaseDataType(flexProperty);
   }

   public static FlexFieldDetail convertToFlexDetail(FlexField flexField, String flexJsonValue, Set<String> invalidBaseFlexDatas, boolean needPkProperty) throws IOException {
      return convertToFlexDetail(flexField, flexJsonValue, invalidBaseFlexDatas, needPkProperty, null);
   }

   /**
    * Parses the flex JSON into key/value pairs and turns each enabled property into either a base
    * data entry or a text entry. The invalidBaseFlexDatas set belongs to the caller and lives
    * across calls. Values found invalid are recorded there as "key_value", so later calls skip
    * them without another lookup.
    */
   public static FlexFieldDetail convertToFlexDetail(FlexField flexField, String flexJsonValue, Set<String> invalidBaseFlexDatas, boolean needPkProperty, Set<String> selectedChildKeys) throws IOException {
      FlexFieldDetail flexFieldDetail = new FlexFieldDetail(flexField, flexJsonValue);
      Map<String, Object> keyValues = (Map)JSONUtils.cast(flexJsonValue, Map.class, new Class[]{String.class, Object.class});
      Iterator iterator = keyValues.entrySet().iterator();

      while(iterator.hasNext()) {
         Entry<String, Object> entry = (Entry)iterator.next();
         // A null selectedChildKeys keeps every key; a non-null set, even an empty one, keeps only
         // the listed keys.
         if (null == selectedChildKeys || selectedChildKeys.contains(entry.getKey())) {
            FlexProperty flexProperty = flexField.getFlexProp(entry.getKey());
            // Keys with no matching flex property, and properties whose enable flag is "0", are
            // dropped silently.
            if (null != flexProperty && !"0".equals(flexProperty.getEnable())) {
               String valueStr = String.valueOf(entry.getValue());
               FlexBaseDataProp baseDataFlexProp = getFlexBaseDataType(flexProperty);
               if (null != baseDataFlexProp) {
                  // With key "f1" and value 1001 the marker is "f1_1001"; once it is recorded,
                  // every later occurrence of that pair is skipped.
                  if (invalidBaseFlexDatas.contains(entry.getKey() + "_" + valueStr)) {
                     continue;
                  }

                  DynamicObject dynamicObject = getDynamicObjectForBaseDataProp(entry.getValue(), baseDataFlexProp, needPkProperty);
                  // A value that cannot be loaded is skipped but not recorded as invalid, so it is
                  // looked up again on the next call.
                  if (null == dynamicObject) {
                     continue;
                  }

                  baseDataFlexProp.setDynamicObject(dynamicObject);
                  // A value that fails its first validity check is still added here; only later
                  // occurrences are skipped through the invalid set.
                  if (!baseDataFlexProp.checkValid()) {
                     invalidBaseFlexDatas.add(entry.getKey() + "_" + valueStr);
                     log.warn("invalid flex base data prop: " + entry.getKey() + ":" + valueStr);
                  }

                  flexFieldDetail.addBaseFlexData(baseDataFlexProp);
               } else {
                  flexFieldDetail.addTextFlexPropData(flexProperty, String.valueOf(entry.getValue()));
               }
            }
         }
      }

      return flexFieldDetail;
   }

   /**
    * Loads a single base data object through the cache by primary key and returns null if the load
    * throws or finds nothing. That null makes convertToFlexDetail skip the value.
    */
   private static DynamicObject getDynamicObjectForBaseDataProp(Object baseDataValue, FlexBaseDataProp baseDataFlexProp, boolean needPkProperty) {
      try {
         String selectProperties;
         try {
            selectProperties = baseDataFlexProp.getSupportedSubPropertysAsString(needPkProperty);
         } catch (NoSuchMethodError e) {
            // older bos versions lack the overload taking needPkProperty
            selectProperties = baseDataFlexProp.getSupportedSubPropertysAsString();
            if (needPkProperty) {
               LogUtil.error("Need to update your bos to obtain complete flex filtering function", e);
            }
         }

         // Filters on primary key equal to the raw value, so the cache load returns at most that
         // object, keyed by its id.
         QFilter[] filters = new QFilter[]{new QFilter(baseDataFlexProp.getPrimaryKey(), "=", baseDataValue)};
         Map<String, DynamicObject> flexBaseObjs = convert(BusinessDataServiceHelper.loadFromCache(baseDataFlexProp.getEntityName(), selectProperties, filters));
         return flexBaseObjs.get(String.valueOf(baseDataValue));
      } catch (Exception e) {
         LogUtil.warn("get flex field base data object faild," + e.getMessage());
         return null;
      }
   }

   /**
    * Registers each entry entity that is not DB-ignored in qingMeta and entityNameMap, and adds a
    * "PK" column for its key and a foreign-key column pointing at its parent. A child is accepted
    * only if its parent is already in entityNameMap, so entries must arrive parent before child. A
    * child whose parent was skipped is itself skipped.
    */
   private static void parseEntity(QingMeta qingMeta, Map<String, String> entityNameMap, Set<String> pks, IDataEntityType dataEntityType) {
      List<EntryEntityDto> entryEntityDtos = EntityTypeUtil.getEntryEntitiesForForQing((EntityType)dataEntityType);
      int defaultFieldType = QingFieldType.String.toNumber();
      Map<String, String> pkMap = new HashMap();
      Iterator iterator = entryEntityDtos.iterator();

      while(iterator.hasNext()) {
         EntryEntityDto entryEntityDto = (EntryEntityDto)iterator.next();
         if (!entryEntityDto.isDBIgnore()) {
            String parentKey = entryEntityDto.getParentKey();
            if ((parentKey == null || parentKey.isEmpty() || entityNameMap.containsKey(parentKey)) && !NAME_VERSION.equals(entryEntityDto.getKey())) {
               EntryEntity entryEntity = new EntryEntity();
               String entityKey = entryEntityDto.getKey();
               entryEntity.setKey(entityKey);
               LocaleString entityName = entryEntityDto.getName();
               entryEntity.setName(entityName);
               entityNameMap.put(entityKey, entityName.getLocaleValue());
               String pkFieldName = entryEntityDto.getPkFieldName();
               if (pkFieldName != null && !pkFieldName.isEmpty()) {
                  // Only top-level keys are shortened to the text after the first dot: "head.id"
                  // becomes "id". A name without a dot stays whole, because indexOf gives -1 and
                  // the substring starts at 0.
                  if (parentKey == null || parentKey.isEmpty()) {
                     pkFieldName = pkFieldName.substring(pkFieldName.indexOf('.') + 1, pkFieldName.length());
                  }

                  // Remembered so a child added later can name its parent's key column.
                  pkMap.put(entityKey, pkFieldName);
                  entryEntity.setPkFieldName(pkFieldName);
                  Field field = new Field();
                  field.setEntity(entityKey);
                  field.setFieldType(defaultFieldType);
                  field.setHide(false);
                  field.setKey(pkFieldName);
                  field.setName(new LocaleString("PK"));
                  // Recorded as "entityKey.pkField" so parseField does not add the same key column
                  // a second time.
                  pks.add(entityKey + "." + pkFieldName);
                  qingMeta.addColumn(field);
               }

               // The foreign-key column uses the parent's key field name and the parent's display
               // name plus "FK". If the parent had no key field, the column key is null.
               if (parentKey != null && !parentKey.isEmpty()) {
                  entryEntity.setParentKey(parentKey);
                  String parentPkFieldName = pkMap.get(parentKey);
                  String parentEntityName = entityNameMap.get(parentKey);
                  Field field = new Field();
                  field.setEntity(entityKey);
                  field.setFieldType(defaultFieldType);
                  field.setHide(false);
                  field.setKey(parentPkFieldName);
                  field.setName(new LocaleString(parentEntityName + "FK"));
                  qingMeta.addColumn(field);
               }

               qingMeta.addEntryEntity(entryEntity);
            }
         }
      }

   }

   /**
    * Collects analysable item class fields; a KDException yields an empty map and is logged only
    * when debug logging is on.
    */
   public static Map<String, AnalysisField> getItemClassFields(String entityNumber) {
      try {
         return getFieldMapByClass(entityNumber, ItemClassProp.class);
      } catch (KDException e) {
         if (LogUtil.isDebugEnabled()) {
            LogUtil.error("search item class field error", e);
         }

         return Collections.emptyMap();
      }
   }

   /**
    * Maps full field name to analysable field for every field whose source property is an instance
    * of clazz. An unknown or DB-ignored entity yields an empty, still-mutable map.
    */
   public static Map<String, AnalysisField> getFieldMapByClass(String entityNumber, Class<?> clazz) {
      Map<String, AnalysisField> fieldMap = new HashMap();
      IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
      if (dataEntityType != null && !dataEntityType.isDbIgnore()) {
         List<AnalysisField> filterFields = EntityTypeUtil.getInstance().getAnalysisField(dataEntityType);
         Iterator iterator = filterFields.iterator();

         while(iterator.hasNext()) {
            AnalysisField filterField = (AnalysisField)iterator.next();
            if (filterField.isAnalysis() && filterField.getSrcFieldProp() != null && clazz.isInstance(filterField.getSrcFieldProp())) {
               fieldMap.put(filterField.getFullFieldName(), filterField);
            }
         }

         return fieldMap;
      } else {
         return fieldMap;
      }
   }

   /**
    * Same lookup for administrative division fields, except that a KDException is always logged
    * before the empty map is returned.
    */
   public static Map<String, AnalysisField> getAdminDivisionFields(String entityNumber) {
      try {
         return getFieldMapByClass(entityNumber, AdminDivisionProp.class);
      } catch (KDException e) {
         LogUtil.error("search item class field error", e);
         return Collections.emptyMap();
      }
   }

   /**
    * Adds every analysable field the current user may read and whose entity was registered by
    * parseEntity, so queryAnalysisMeta must run parseEntity first. The user id must parse as a
    * long, or this throws NumberFormatException.
    */
   private static void parseField(QingMeta qingMeta, Map<String, String> entityNameMap, Set<String> pks, String appId, IDataEntityType dataEntityType, Set<String> ignoredFieldKeys, UserContext userContext) {
      List<AnalysisField> filterFields = EntityTypeUtil.getInstance().getAnalysisField(dataEntityType);
      boolean isOpenMulBasedata = Boolean.parseBoolean(SystemPropertyUtil.getTenantProperty("abi.field.mulBasedata"));
      long currUserId = Long.parseLong(userContext.getUserId());
      Set<String> canNotReadFields = getCannotReadFields(currUserId, appId, dataEntityType.getName());
      Iterator iterator = filterFields.iterator();

      // skips fields that are not analysable or not readable by the current user
      while(true) {
         AnalysisField filterField;
         Field field;
         do {
            do {
               do {
                  if (!iterator.hasNext()) {
                     return;
                  }

                  filterField = (AnalysisField)iterator.next();
               } while(!filterField.isAnalysis());
            } while(canNotReadFields.contains(filterField.getSrcFieldProp().getName()));
         } while(filterField.getRefEntityId() != null && !checkBaseDataFieldPropReadable(filterField.getSrcFieldProp(), filterField.getFieldProp(), canNotReadFields));

         // Reached only for fields that are analysable, whose source property is readable and, for
         // reference fields, whose referenced sub-property is readable too.
         field = filterField.buildField();
         // Fields marked MulBaseData are left out unless the tenant switch is on.
         if (field.getCustomInfo("MulBaseData") == null || isOpenMulBasedata) {
            // The pks check keeps key columns added by parseEntity from appearing twice; the
            // entityNameMap check drops fields of skipped or ignored entities.
            if (isSupportQingAnalysisField(filterField) && !isIgnoredField(field, ignoredFieldKeys) && entityNameMap.containsKey(field.getEntity()) && !pks.contains(field.getEntity() + "." + field.getKey())) {
               addFieldPrecision(field, filterField.getSrcFieldProp());
               addNativeFieldType(field, filterField.getSrcFieldProp());
               qingMeta.addColumn(field);
            }
         }
      }
   }

   /**
    * Decimal fields carry their precision and scale as custom info; other property types are left
    * unchanged.
    */
   private static void addFieldPrecision(Field field, IDataEntityProperty fieldProp) {
      if (fieldProp instanceof DecimalProp) {
         DecimalProp decimalProp = (DecimalProp)fieldProp;
         field.addCustomInfo("precision", decimalProp.getPrecision());
         field.addCustomInfo("scale", decimalProp.getScale());
      }

   }

   /**
    * Records the Java class name for the field's JDBC type, so INTEGER gives "java.lang.Integer".
    * Types outside the switch, and properties that are not field handles, get no entry.
    */
   private static void addNativeFieldType(Field field, IDataEntityProperty fieldProp) {
      if (!(fieldProp instanceof IFieldHandle)) {
         return;
      }
      int dbType = ((IFieldHandle)fieldProp).getDbType();
      String nativeType = null;
      switch (dbType) {
         case Types.VARCHAR:
         case Types.CHAR:
         case Types.LONGVARCHAR:
         case Types.NVARCHAR:
         case Types.NCHAR:
            nativeType = "java.lang.String";
            break;
         case Types.BIT:
         case Types.BOOLEAN:
            nativeType = "java.lang.Boolean";
            break;
         case Types.TINYINT:
            nativeType = "java.lang.Byte";
            break;
         case Types.SMALLINT:
            nativeType = "java.lang.Short";
            break;
         case Types.INTEGER:
            nativeType = "java.lang.Integer";
            break;
         case Types.BIGINT:
            nativeType = "java.lang.Long";
            break;
         case Types.DECIMAL:
         case Types.NUMERIC:
            nativeType = "java.math.BigDecimal";
            break;
         case Types.FLOAT:
         case Types.REAL:
            nativeType = "java.lang.Float";
            break;
         case Types.DOUBLE:
            nativeType = "java.lang.Double";
            break;
         case Types.DATE:
            nativeType = "java.sql.Date";
            break;
         case Types.TIMESTAMP:
            nativeType = "java.sql.Timestamp";
            break;
     }

      if (nativeType != null) {
         field.addCustomInfo("nativeDataType", nativeType);
      }

   }

   /**
    * Uses a fresh IntegratedUserContext in place of a caller-supplied one.
    */
   public static QingMeta queryAnalysisMeta(String appId, String entityNumber, Set<String> ignoredFieldKeys) {
      return queryAnalysisMeta(appId, entityNumber, ignoredFieldKeys, new IntegratedUserContext());
   }

   /**
    * Returns null for an unknown or DB-ignored entity. Otherwise it builds the metadata with
    * parseEntity, then parseField; the two share entityNameMap and pks, and that order is
    * required.
    */
   public static QingMeta queryAnalysisMeta(String appId, String entityNumber, Set<String> ignoredFieldKeys, UserContext userContext) {
      IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
      if (dataEntityType != null && !dataEntityType.isDbIgnore()) {
         QingMeta qingMeta = new QingMeta();
         Set<String> pks = new HashSet();
         Map<String, String> entityNameMap = new HashMap();
         parseEntity(qingMeta, entityNameMap, pks, dataEntityType);
         parseField(qingMeta, entityNameMap, pks, appId, dataEntityType, ignoredFieldKeys, userContext);
         return qingMeta;
      } else {
         return null;
      }
   }

   /**
    * Applies the same fieldsControl filtering as queryList, so the join count reflects the filters
    * and select list the real query would use.
    */
   public static int getMaxQueryJoinTableCount(UserContext userContext, QueryListParameter queryListParameter) {
      List<QFilter> qFilters = fieldsControl(userContext, queryListParameter);
      ORM orm = new ORMImpl();
      orm.optimization().setRoleOnCostThreshold(500);
      return orm.getMaxQueryJoinTableCount(queryListParameter.getEntityName(), queryListParameter.getSelectFields(), qFilters.toArray(new QFilter[0]), queryListParameter.getOrderBys());
   }

   /**
    * Counts rows with the same permission filters as queryList. The count column is the primary
    * key when there is one, or else the whole select list.
    */
   public static long countByOrm(UserContext userContext, QueryListParameter queryListParameter) {
      List<QFilter> qFilters = fieldsControl(userContext, queryListParameter);
      String entityName = queryListParameter.getEntityName();
      QFilter[] filters = qFilters.toArray(new QFilter[0]);
      String selectFields = queryListParameter.getSelectFields();
      String priKey = queryListParameter.getPk();
      boolean isPriKeyNotNull = true;
      boolean isOpenMulBasedata = Boolean.parseBoolean(SystemPropertyUtil.getTenantProperty("abi.field.mulBasedata"));
      if (null == priKey) {
         isPriKeyNotNull = false;
         isOpenMulBasedata = false;
      }

      List<String> mulBasedataSelectFields = queryListParameter.getMulBasedataSelectFields();
      if (isOpenMulBasedata && !mulBasedataSelectFields.isEmpty()) {
         List<String> selectFieldsList = Arrays.asList(selectFields.split(","));
         if (!selectFieldsList.contains(priKey)) {
            selectFields = selectFields + "," + priKey;
         }
      }

      ORM orm = new ORMImpl();

      try {
         DB.beginThreadRead("qing");
         return orm.count(queryListParameter.getAlgoKey(), entityName, isPriKeyNotNull ? priKey : selectFields, filters);
      } finally {
         DB.endThreadReadWrite();
      }
   }

   /**
    * Collects the field names permission checks depend on: dimension fields for types "1" and "2",
    * fields in enabled user and role data rules for the view permission item, and fields in
    * enabled view operation rules. Each source has its own try block, so one failing source is
    * logged and the rest are still collected; duplicates collapse in the set.
    */
   public static List<String> getPermCtrlFields(String entityNumber) {
      if (StringUtils.isEmpty(entityNumber)) {
         return new ArrayList();
      } else {
         Set<String> fields = new HashSet();
         MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
         try {
            if (mainEntityType != null) {
               String dimFields1 = PermCommonUtil.getCheckPermDimObjFieldKey(mainEntityType, "1");
               if (StringUtils.isNotEmpty(dimFields1)) {
                  fields.add(dimFields1);
               }

               String dimFields2 = PermCommonUtil.getCheckPermDimObjFieldKey(mainEntityType, "2");
               if (StringUtils.isNotEmpty(dimFields2)) {
                  fields.add(dimFields2);
               }
            }
         } catch (Exception e) {
            LogUtil.error("getPermCtrlFields - failed to get permission org-isolation dimension fields, entityNumber: " + entityNumber, e);
         }

         try {
            String userRuleSql = "select tpd.frule from t_perm_userdatarule tpu left join t_perm_datarule tpd on tpu.fdataruleid = tpd.fid where tpu.fentitynum = ? and tpu.fpermitemid = ? and tpd.fenable = '1'";
            List<String> userRules = DB.query(DBRoute.base, userRuleSql, new Object[]{entityNumber, EntityFilterExtendUtil.VIEW_PERM_ITEM}, new FruleResultSetHandler());
            extractFieldsFromRules(mainEntityType, userRules, fields);
         } catch (Exception e) {
            LogUtil.error("getPermCtrlFields - failed to query user data rule fields, entityNumber: " + entityNumber, e);
         }

         try {
            String roleRuleSql = "select tpd.frule from t_perm_roledatarule tpr left join t_perm_datarule tpd on tpr.fdataruleid = tpd.fid where tpr.fentitynum = ? and tpr.fpermitemid = ? and tpd.fenable = '1'";
            List<String> roleRules = DB.query(DBRoute.base, roleRuleSql, new Object[]{entityNumber, EntityFilterExtendUtil.VIEW_PERM_ITEM}, new FruleResultSetHandler());
            extractFieldsFromRules(mainEntityType, roleRules, fields);
         } catch (Exception e) {
            LogUtil.error("getPermCtrlFields - failed to query role data rule fields, entityNumber: " + entityNumber, e);
         }

         try {
            String opRuleSql = "select tpr.frule from t_perm_operationruleobj tpo left join t_perm_operationrule tpr on tpo.foperationruleid = tpr.fid where tpo.fentitytypeid = ? and tpo.fobjenabled = '1' and tpr.foperationtype = 'view'";
            List<String> opRules = DB.query(DBRoute.base, opRuleSql, new Object[]{entityNumber}, new FruleResultSetHandler());
            extractFieldsFromRules(mainEntityType, opRules, fields);
         } catch (Exception e) {
            LogUtil.error("getPermCtrlFields - failed to query special operation rule fields, entityNumber: " + entityNumber, e);
         }

         return new ArrayList(fields);
      }
   }

   /**
    * Each non-empty rule is deserialized as a FilterCondition and passed to
    * replacePermFilterCondition before its field names are taken; a rule that fails is logged and
    * the others continue.
    */
   private static void extractFieldsFromRules(MainEntityType mainEntityType, List<String> rules, Set<String> fields) {
      if (rules != null && !rules.isEmpty()) {
         Iterator iterator = rules.iterator();

         while(iterator.hasNext()) {
            String frule = (String)iterator.next();
            if (!StringUtils.isEmpty(frule)) {
               try {
                  FilterCondition fc = SerializationUtils.fromJsonString(frule, FilterCondition.class);
                  PermCommonUtil.replacePermFilterCondition(null, "", mainEntityType, true, fc, false);
                  extractFieldsFromFilterCondition(fc, fields);
               } catch (Exception e) {
                  LogUtil.error("getPermCtrlFields - frule deserialization failed", e);
               }
            }
         }

      }
   }

   /**
    * Takes the field name of each non-null row at the top level of the condition; empty names are
    * skipped.
    */
   private static void extractFieldsFromFilterCondition(FilterCondition condition, Set<String> fields) {
      if (condition != null) {
         List<SimpleFilterRow> filterRows = condition.getFilterRow();
         if (filterRows != null) {
            Iterator iterator = filterRows.iterator();

            while(iterator.hasNext()) {
               SimpleFilterRow row = (SimpleFilterRow)iterator.next();
               if (row != null) {
                  String fieldName = row.getFieldName();
                  if (StringUtils.isNotEmpty(fieldName)) {
                     fields.add(fieldName);
                  }
               }
            }

         }
      }
   }

   /**
    * Reads the "frule" column of every row and drops null or empty rules, so callers get only
    * rules worth deserializing.
    */
   private static class FruleResultSetHandler implements ResultSetHandler<List<String>> {
      public List<String> handle(ResultSet rs) throws SQLException {
         List<String> rules = new ArrayList();
         while(rs.next()) {
            String frule = rs.getString("frule");
            if (StringUtils.isNotEmpty(frule)) {
               rules.add(frule);
            }
         }

         return rules;
      }
   }

   /**
    * Walks the filter and its nested filters depth-first, adding every non-empty property name.
    */
   private static void extractFieldsFromQFilter(QFilter qFilter, Set<String> fields) {
      if (qFilter != null) {
         String property = qFilter.getProperty();
         if (StringUtils.isNotEmpty(property)) {
            fields.add(property);
         }

         List<QFilter.QFilterNest> nests = qFilter.getNests(false);
         if (nests != null && !nests.isEmpty()) {
            QFilter.QFilterNest nest;
            for(Iterator iterator = nests.iterator(); iterator.hasNext(); extractFieldsFromQFilter(nest.getFilter(), fields)) {
               nest = (QFilter.QFilterNest)iterator.next();
            }

         }
      }
   }

   /**
    * Builds the permission filters for the user and entity, then appends the caller's own filters.
    * Outside shared-extract mode it also replaces the parameter's selectFields with only the
    * readable fields, a side effect the callers depend on when they read the select list
    * afterwards.
    */
   private static List<QFilter> fieldsControl(UserContext userContext, QueryListParameter queryListParameter) {
      long userId = Long.parseLong(userContext.getUserId());
      String entityNumber = queryListParameter.getEntityName();
      String appId = queryListParameter.getAppId();
      MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
      List<QFilter> qFilters = EntityFilterExtendUtil.getQFilter(mainEntityType, userId, appId, entityNumber, queryListParameter.isIsolationOrg(), queryListParameter.getTimeService(), queryListParameter.getUserService());
      qFilters.addAll(Arrays.asList(queryListParameter.getFilters()));
      if (queryListParameter.isSharedExtractMode()) {
         return qFilters;
      } else {
         // The select list must not be null here, since it is split on commas.
         List<String> allowFields = filterCannotReadField(queryListParameter.getSelectFields().split(","), mainEntityType, userId, appId, entityNumber);
         queryListParameter.selectFields = StringUtils.join(allowFields.toArray(), ",");
         return qFilters;
      }
   }

   /**
    * Blocks every filter field whose source property is restricted, and every reference sub-field
    * that is itself restricted. It returns the selected fields, in their original order, minus
    * exact matches.
    */
   public static List<String> filterCannotReadField(String[] selectedFields, MainEntityType mainEntityType, long userId, String appId, String entityNumber) {
      Set<String> canNotReadFieldSet = new HashSet();
      List<FilterField> filterFields = EntityTypeUtil.getInstance().getFilterFields(mainEntityType);
      Set<String> fieldControlRuleCanNotReadFields = getCannotReadFields(userId, appId, entityNumber);
      Iterator iterator = filterFields.iterator();

      while(iterator.hasNext()) {
         FilterField filterField = (FilterField)iterator.next();
         if (fieldControlRuleCanNotReadFields.contains(filterField.getSrcFieldProp().getName())) {
            // For a restricted source "org" exposed as "org.name", both "org.name" and "org.id"
            // are blocked; a field whose full name is just "org" blocks only "org".
            if (filterField.getFullFieldName() != null && !filterField.getFullFieldName().equals(filterField.getSrcFieldProp().getName())) {
               canNotReadFieldSet.add(filterField.getSrcFieldProp().getName() + ".id");
            }

            canNotReadFieldSet.add(filterField.getFullFieldName());
         }

         if (filterField.getRefEntityId() != null && !checkBaseDataFieldPropReadable(filterField.getSrcFieldProp(), filterField.getFieldProp(), fieldControlRuleCanNotReadFields)) {
            canNotReadFieldSet.add(filterField.getFullFieldName());
         }
      }

      return Arrays.stream(selectedFields).filter((f) -> {
         return !canNotReadFieldSet.contains(f);
      }).collect(Collectors.toList());
   }

   /**
    * Unlike filterCannotReadField, this matches by dot-segment prefix, so a restriction on "org"
    * catches "org.name" and "org.id.x".
    */
   public static Set<String> collectCannotReadField(Collection<String> selectedFields, long userId, String appId, String entityNumber) {
      Set<String> fieldControlRuleCanNotReadFields = getCannotReadFields(userId, appId, entityNumber);
      return filterBySegmentPrefixMatch(selectedFields, fieldControlRuleCanNotReadFields, ".");
   }

   public static Map<String, AnalysisField> getMulComboFields(String entityNumber) {
      try {
         return getFieldMapByClass(entityNumber, MulComboProp.class);
      } catch (KDException e) {
         LogUtil.error("search mul combo field error", e);
         return Collections.emptyMap();
      }
   }

   /**
    * Runs one query per multi-value field, selecting the key and that field, and passes each
    * result to reduceMultiBasedata keyed on priKey. The sets are then full-joined on the key one
    * after another. The list must hold at least one field, which queryList's non-empty check
    * ensures.
    */
   private static DataSet queryMulBasedata(QueryListParameter queryListParameter, List<QFilter> qFilters, String priKey) {
      List<String> multiSelectFieldList = queryListParameter.getMulBasedataSelectFields();
      ORMImpl orm = new ORMImpl();
      List<DataSet> dataSets = new ArrayList(10);

      DataSet firstDatasets;
      for(Iterator iterator = multiSelectFieldList.iterator(); iterator.hasNext(); dataSets.add(firstDatasets)) {
         String s = (String)iterator.next();
         String singleFieldName = priKey + "," + s;
         DataSet multiRows = orm.queryDataSet(queryListParameter.getAlgoKey(), queryListParameter.getEntityName(), singleFieldName, qFilters.toArray(new QFilter[0]), queryListParameter.getOrderBys(), queryListParameter.getTop());
         firstDatasets = DatasetUtil.reduceMultiBasedata(multiRows, new String[]{priKey});
      }

      // With fields m1 and m2, the sets hold [pk, m1] and [pk, m2], and the join below yields [pk,
      // m1, m2].
      firstDatasets = dataSets.get(0);

      for(int i = 1; i < dataSets.size(); ++i) {
         // Each step keeps every column gathered so far and adds only the second column of the
         // next set. The full join keeps keys found in either set.
         Set<String> singleSelectFieldList = new HashSet(Arrays.asList(firstDatasets.getRowMeta().getFieldNames()));
         String[] fieldName = new String[]{dataSets.get(i).getRowMeta().getFieldName(1)};
         firstDatasets = firstDatasets.fullJoin(dataSets.get(i)).on(priKey, priKey).select(singleSelectFieldList.toArray(new String[0]), fieldName).finish();
      }

      return firstDatasets;
   }

   /**
    * A reference field is supported only if both its source property and its referenced property
    * support analysis; a plain field checks only its own property.
    */
   public static boolean isSupportQingAnalysisField(AnalysisField analysisField) {
      if (null != analysisField.getRefEntityId()) {
         IDataEntityProperty srcFieldProp = analysisField.getSrcFieldProp();
         IDataEntityProperty fieldProp = analysisField.getFieldProp();
         return checkFieldPropSupportQingAnalysis(srcFieldProp) && checkFieldPropSupportQingAnalysis(fieldProp);
      } else {
         return checkFieldPropSupportQingAnalysis(analysisField.getFieldProp());
      }
   }

   /**
    * Matches by substring, not equality: an ignored key "amount" also excludes "taxamount". A null
    * or empty set ignores nothing.
    */
   private static boolean isIgnoredField(Field field, Set<String> ignoredFieldKeys) {
      boolean ignored = false;
      if (ignoredFieldKeys != null && !ignoredFieldKeys.isEmpty()) {
         String fieldKey = field.getKey();
         Object[] ignoredKeys = ignoredFieldKeys.toArray();
         int length = ignoredKeys.length;

         for(int index = 0; index < length; ++index) {
            Object key = ignoredKeys[index];
            if (fieldKey.contains((String)key)) {
               ignored = true;
               break;
            }
         }

         return ignored;
      } else {
         return ignored;
      }
   }

   private static Set<String> getCannotReadFields(long userId, String appId, String entityNumber) {
      return EntityFilterExtendUtil.getCannotReadFields(userId, appId, entityNumber);
   }

   /**
    * Builds "source.property", e.g. "org.name", and reports it readable unless it is in the set.
    * Null properties or an empty set count as readable.
    */
   private static boolean checkBaseDataFieldPropReadable(IDataEntityProperty srcFieldProp, IDataEntityProperty fieldProp, Set<String> cannotReadFields) {
      if (srcFieldProp != null && fieldProp != null) {
         String fieldName = srcFieldProp.getName() + "." + fieldProp.getName();
         return CollectionUtils.isNotEmpty(cannotReadFields) ? !cannotReadFields.contains(fieldName) : true;
      } else {
         return true;
      }
   }

   /**
    * Properties that are not field handles are treated as supported.
    */
   private static boolean checkFieldPropSupportQingAnalysis(IDataEntityProperty fieldProp) {
      if (fieldProp instanceof IFieldHandle) {
         return ((IFieldHandle)fieldProp).isSupportQingAnalysis();
      } else {
         return true;
      }
   }

   /**
    * Returns the targets that match a pattern by segment prefix. Null or empty patterns are
    * discarded, and blank targets never match. Empty targets, empty patterns or an empty separator
    * give an empty immutable set.
    */
   private static Set<String> filterBySegmentPrefixMatch(Collection<String> targets, Collection<String> patterns, String separator) {
      if (!CollectionUtils.isEmpty(targets) && !CollectionUtils.isEmpty(patterns) && !StringUtils.isEmpty(separator)) {
         Set<String> patternSet = patterns.stream().filter((p) -> {
            return p != null && !p.isEmpty();
         }).collect(Collectors.toSet());
         if (patternSet.isEmpty()) {
            return Collections.emptySet();
         } else {
            return targets.stream().filter((s) -> {
               return StringUtils.isNotBlank(s) && matchesAnySegmentPrefix(s, patternSet, separator);
            }).collect(Collectors.toSet());
         }
      } else {
         return Collections.emptySet();
      }
   }

   // true when the target itself or any of its separator-delimited prefixes is a pattern
   private static boolean matchesAnySegmentPrefix(String target, Set<String> patternSet, String separator) {
      int sepLen = separator.length();
      int idx = 0;

      // For "a.b.c" this tests "a", then "a.b", and finally the whole "a.b.c" after the loop. A
      // separator at position 0 ends the loop, because the condition needs an index above 0.
      while((idx = target.indexOf(separator, idx)) > 0) {
         if (patternSet.contains(target.substring(0, idx))) {
            return true;
         }

         idx += sepLen;
      }

      return patternSet.contains(target);
   }
}
