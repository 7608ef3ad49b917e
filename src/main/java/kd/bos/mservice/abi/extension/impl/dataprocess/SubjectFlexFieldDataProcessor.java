/*
 * Expands flex-field JSON values of each table row into the selected child columns, using one of
 * two paths chosen once in prepareParamDatas. In extract mode with at least one selected base-data
 * child, each row only has its raw child values copied into string helper columns by
 * processRowRawValue. transform then joins the finished sub-table with loaded reference tables and
 * swaps the joined table in under the old name. Otherwise each row is converted in full through
 * parseFlexFieldValue, and a delete listener records which child properties held values. The maps
 * keyed by the composite key "fieldKey_childKey" are filled during preparation and only read
 * afterwards, so prepareParamDatas must run before processRow and transform.
 */
package kd.bos.mservice.abi.extension.impl.dataprocess;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.abi.api.customtable.interfaces.ITableRowDeleteListener;
import com.kingdee.abi.api.customtable.interfaces.QingTableRowDataProcessorAdapter;
import com.kingdee.abi.api.customtable.model.ComplexFieldData;
import com.kingdee.abi.api.customtable.model.FieldData;
import com.kingdee.abi.api.customtable.model.TableRowObject;
import com.kingdee.abi.data.domain.source.dataset.ChildFieldOutputMapping;
import com.kingdee.abi.data.domain.source.dataset.FlexChildFieldJoinConfig;
import com.kingdee.abi.data.domain.source.dataset.FlexFieldBatchLoader;
import com.kingdee.abi.data.domain.source.dataset.FlexFieldJoinExecutor;
import com.kingdee.abi.data.domain.unionsource.IParquetTransformer;
import com.kingdee.abi.data.model.designtime.Property;
import com.kingdee.abi.data.model.runtime.RuntimeProperty;
import com.kingdee.abi.data.model.runtime.flexfield.IRuntimeFlexField;
import com.kingdee.abi.datasource.meta.DataType;
import com.kingdee.abi.engine.IDataTableEngine;
import com.kingdee.abi.engine.TableInfo;
import com.kingdee.abi.util.LogUtil;
import com.kingdee.abi.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.qing.FlexBaseDataProp;
import kd.bos.entity.qing.FlexField;
import kd.bos.entity.qing.FlexFieldDetail;
import kd.bos.mservice.abi.data.flexfield.ErpRuntimeFlexField;
import kd.bos.mservice.abi.data.model.BizRuntimeEntity;
import kd.bos.mservice.abi.data.util.QingServiceHelper;
import kd.bos.mservice.abi.extension.common.ProcessorParamName;

/**
 * 简档弹性域处理扩展类
*/
public class SubjectFlexFieldDataProcessor extends QingTableRowDataProcessorAdapter implements IParquetTransformer {

  /**
   * Every flex field of the runtime entity, appended in prepareParamDatas and never cleared; both
   * row paths and RowDeleteListener iterate over it.
   */
  private List<ErpRuntimeFlexField> erpRuntimeFlexFields = new ArrayList<>(10);

  // fieldKey -> Set<childKey>
  private Map<String, Set<String>> selectedChildKeysMap = new HashMap<>(16);

  /**
   * Set at the end of prepareParamDatas; it decides both which processRow path runs and whether
   * transform does anything.
   */
  private boolean batchOptimizationEnabled;
  /**
   * True only when the "isExtractMode" parameter is a Boolean true; a missing value or a String
   * such as "true" leaves it false.
   */
  private boolean isExtractMode;

  // compositeKey ("fieldKey_childKey") -> FlexBaseDataProp
  private Map<String, FlexBaseDataProp> childKeyToBaseDataProp = new HashMap<>(16);

  // compositeKey -> 辅助字段列名 ("fieldKey_childKey")
  private Map<String, String> childKeyToJoinHelperColumn = new HashMap<>(16);

  // compositeKey -> 辅助字段associateName ("{flexFieldKey}.{childKey}")
  private Map<String, String> childKeyToJoinHelperAssociateName = new HashMap<>(16);

  // compositeKey -> 输出映射列表
  private Map<String, List<ChildFieldOutputMapping>> childKeyToOutputMappings = new HashMap<>(16);

  // fieldKey -> 非基础资料子字段映射列表（需要从JSON填充关联字段值）
  private Map<String, List<TextFieldMapping>> textFieldMappingsByFlexField = new HashMap<>(16);

  private FlexFieldBatchLoader flexFieldBatchLoader;
  private FlexFieldJoinExecutor flexFieldJoinExecutor;

  /**
   * Reads the runtime entity from paramDatas, so that value must be a BizRuntimeEntity, and
   * collects per flex field the child keys referenced by selected properties. Order matters here:
   * selectedChildKeysMap must be stored before initBatchOptimizationMappings, which reads it, and
   * that method must run before initTextFieldMappings, which skips every composite key already
   * claimed as base data.
   */
  @Override
  public void prepareParamDatas(Map<String, Object> paramDatas) {
    BizRuntimeEntity runtimeEntity = (BizRuntimeEntity)paramDatas.get(ProcessorParamName.RUNTIME_ENTITY);
    Map<String, IRuntimeFlexField> runtimeFlexFieldMap = runtimeEntity.getFlexFieldMap();
    Map<String, RuntimeProperty> selectedPriPropertyMap = runtimeEntity.getSelectedPriPropertyMap();
    Object isExtractModeObj = paramDatas.get(ProcessorParamName.IS_EXTRACT_MODE);
    this.isExtractMode = isExtractModeObj instanceof Boolean && (Boolean)isExtractModeObj;
    for (IRuntimeFlexField runtimeFlexField : runtimeFlexFieldMap.values()) {
      ErpRuntimeFlexField erpRuntimeFlexField = (ErpRuntimeFlexField)runtimeFlexField;
      this.erpRuntimeFlexFields.add(erpRuntimeFlexField);

      List<Property> allFlexRefProps =
          (List<Property>)erpRuntimeFlexField.getFlexField().getCustomInfo("flexRefProps");
      if (null != allFlexRefProps) {
        // 获取该fieldKey下选中的childKey集合
        Set<String> selectedChildKeys = new HashSet<>();
        for (Property property : allFlexRefProps) {
          // Only properties present in the selected map count; unselected ones contribute no child
          // key.
          if (!selectedPriPropertyMap.containsKey(property.getName())) {
            continue;
          }
          String subFlexKey =
              property.getExtensionValue("subFlexFieldKey", String.class);
          if (null != subFlexKey) {
            int dotIndex = subFlexKey.indexOf('.');
            // Takes the part before the first dot, so "f1.name" yields "f1". A key with no dot, or
            // one starting with a dot, is kept whole; such children are selected here, but the
            // mapping builders below, which need a dot after position zero, give them no mapping.
            String extractedChildKey = dotIndex > 0 ? subFlexKey.substring(0, dotIndex) : subFlexKey;
            selectedChildKeys.add(extractedChildKey);
          }
        }
        // Stored even when empty; an empty set makes both row paths skip this flex field.
        this.selectedChildKeysMap.put(erpRuntimeFlexField.getFieldKey(), selectedChildKeys);

        // 为每个选中的childKey初始化批量优化所需的映射信息
        initBatchOptimizationMappings(erpRuntimeFlexField, allFlexRefProps, selectedPriPropertyMap);
        // 初始化非基础资料子字段映射（这些值只能从JSON获取）
        initTextFieldMappings(erpRuntimeFlexField, allFlexRefProps, selectedPriPropertyMap, selectedChildKeys);
      }
    }

    // 判断是否启用批量优化：需要有基础资料子字段 且 是Extract子表
    this.batchOptimizationEnabled = !this.childKeyToBaseDataProp.isEmpty() && this.isExtractMode;

    // 如果启用批量优化，将辅助列注册为输出字段
    if (this.batchOptimizationEnabled) {
      // Helper columns must exist in the output metadata before rows are written, since
      // processRowRawValue fills them and the join configs name them.
      registerJoinHelperFieldsAsOutput(runtimeEntity);
    }
  }

  /**
   * 初始化批量优化所需的各项映射信息
   */
  private void initBatchOptimizationMappings(ErpRuntimeFlexField erpRuntimeFlexField,
      List<Property> allFlexRefProps, Map<String, RuntimeProperty> selectedPriPropertyMap) {
    FlexField flexField = erpRuntimeFlexField.getFlexField();
    String flexFieldKey = erpRuntimeFlexField.getFieldKey();
    // Relies on prepareParamDatas having stored this flex field's set already; a missing or empty
    // set returns with no mappings built.
    Set<String> selectedChildKeys = this.selectedChildKeysMap.get(flexFieldKey);
    if (null == selectedChildKeys || selectedChildKeys.isEmpty()) {
      return;
    }

    // 遍历每个childKey，判断是否为基础资料类型
    for (String childKey : selectedChildKeys) {
      // With fieldKey "flex" and childKey "f1" this gives "flex_f1"; the same string also serves
      // as the helper column name.
      String compositeKey = flexFieldKey + "_" + childKey;
      // A composite key already mapped keeps the mappings built on its first occurrence.
      if (this.childKeyToBaseDataProp.containsKey(compositeKey)) {
        continue;
      }

      FlexProperty flexProperty = flexField.getFlexProp(childKey);
      if (null == flexProperty) {
        continue;
      }

      // A null result means the child is not base data; it is then left to initTextFieldMappings,
      // which reads its value straight from the JSON.
      FlexBaseDataProp baseDataProp = QingServiceHelper.getFlexBaseDataType(flexProperty);
      if (null == baseDataProp) {
        continue;
      }

      // 这是基础资料类型的childKey
      this.childKeyToBaseDataProp.put(compositeKey, baseDataProp);

      // 辅助字段列名: "{fieldKey}_{childKey}"
      String joinHelperColumn = flexFieldKey + "_" + childKey;
      this.childKeyToJoinHelperColumn.put(compositeKey, joinHelperColumn);

      // 辅助字段associateName: "{flexFieldKey}.{childKey}"
      String joinHelperAssociateName = flexField.getKey() + "." + childKey;
      this.childKeyToJoinHelperAssociateName.put(compositeKey, joinHelperAssociateName);

      // 构建输出映射列表：找出当前childKey对应的所有选中属性
      List<ChildFieldOutputMapping> outputMappings = new ArrayList<>();
      for (Property property : allFlexRefProps) {
        if (!selectedPriPropertyMap.containsKey(property.getName())) {
          continue;
        }
        String subFlexKey =
            property.getExtensionValue("subFlexFieldKey", String.class);
        if (null == subFlexKey) {
          continue;
        }
        int dotIndex = subFlexKey.indexOf('.');
        // Properties whose subFlexFieldKey has no child path after a dot produce no output column
        // for the join.
        if (dotIndex <= 0) {
          continue;
        }
        String propChildKey = subFlexKey.substring(0, dotIndex);
        if (!childKey.equals(propChildKey)) {
          continue;
        }

        // For "f1.name" the output column is the property's own name and the referenced property
        // is "name", taken from the reference table.
        String refPropertyName = subFlexKey.substring(dotIndex + 1);
        String outputColumnName = property.getName();
        outputMappings.add(new ChildFieldOutputMapping(outputColumnName, refPropertyName));
      }
      // Stored even when empty, in which case buildJoinConfigs passes an empty output map for this
      // child.
      this.childKeyToOutputMappings.put(compositeKey, outputMappings);
    }
  }

  /**
   * 初始化非基础资料子字段的映射
   */
  private void initTextFieldMappings(ErpRuntimeFlexField erpRuntimeFlexField,
      List<Property> allFlexRefProps, Map<String, RuntimeProperty> selectedPriPropertyMap,
      Set<String> selectedChildKeys) {
    String flexFieldKey = erpRuntimeFlexField.getFieldKey();
    List<TextFieldMapping> mappings = new ArrayList<>();

    for (Property property : allFlexRefProps) {
      if (!selectedPriPropertyMap.containsKey(property.getName())) {
        continue;
      }
      String subFlexKey =
          property.getExtensionValue("subFlexFieldKey", String.class);
      if (null == subFlexKey) {
        continue;
      }
      int dotIndex = subFlexKey.indexOf('.');
      if (dotIndex <= 0) {
        continue;
      }
      String childKey = subFlexKey.substring(0, dotIndex);
      // Only children selected for this flex field count; the set passed in is the one stored in
      // selectedChildKeysMap.
      if (!selectedChildKeys.contains(childKey)) {
        continue;
      }
      String compositeKey = flexFieldKey + "_" + childKey;
      // 跳过基础资料字段（已由批量优化路径处理）
      if (this.childKeyToBaseDataProp.containsKey(compositeKey)) {
        continue;
      }

      // Pairs the JSON key with the property's associate name, under which processRowRawValue
      // later writes the string value; a child with several selected properties gets one mapping
      // each.
      mappings.add(new TextFieldMapping(childKey, property.getAssociateName()));
    }

    // Stored for every flex field that has flexRefProps, even when the list is empty.
    this.textFieldMappingsByFlexField.put(flexFieldKey, mappings);
  }

  /**
   * 将辅助字段(Join辅助列)注册到RuntimeEntity的输出字段和MetaInfo中
   */
  private void registerJoinHelperFieldsAsOutput(BizRuntimeEntity runtimeEntity) {
    // Copied so that columns already present, whether from the entity or from an earlier pass of
    // this loop, are not added twice.
    Set<String> existingFieldNames = new HashSet<>(runtimeEntity.getMetaInfo().getFieldNames());

    for (Map.Entry<String, String> entry : this.childKeyToJoinHelperColumn.entrySet()) {
      String compositeKey = entry.getKey();
      String joinHelperColumnName = entry.getValue(); // "fieldKey_childKey"

      // An existing column of the same name is used as it stands and gets no helper property.
      if (existingFieldNames.contains(joinHelperColumnName)) {
        continue;
      }

      // 创建Property元数据对象（关联名使用完整路径）
      Property helperProperty = new Property();
      helperProperty.setName(joinHelperColumnName);
      String joinHelperAssociateName = this.childKeyToJoinHelperAssociateName.get(compositeKey);
      helperProperty.setAssociateName(joinHelperAssociateName);
      helperProperty.setAlias(joinHelperColumnName);

      // 创建RuntimeProperty，设置属性类型（STRING）
      RuntimeProperty helperRuntimeProp = new RuntimeProperty(helperProperty);
      // Both types are STRING because processRowRawValue writes String.valueOf of the JSON value,
      // so an id of 1001 arrives as "1001".
      helperRuntimeProp.setInputDataType(DataType.STRING);
      helperRuntimeProp.setOutputDataType(DataType.STRING);

      // 注册为输出字段
      runtimeEntity.getOutputProperties().add(helperRuntimeProp);

      // 注册到MetaInfo
      runtimeEntity.getMetaInfo().addField(joinHelperColumnName, joinHelperColumnName, DataType.STRING);

      existingFieldNames.add(joinHelperColumnName);
    }
  }

  public boolean isBatchOptimizationEnabled() {
    return batchOptimizationEnabled;
  }

  public boolean isExtractMode() {
    return isExtractMode;
  }

  /**
   * This and the next getter return the live maps rather than copies, so a caller's changes reach
   * buildJoinConfigs and the row paths.
   */
  public Map<String, FlexBaseDataProp> getChildKeyToBaseDataProp() {
    return childKeyToBaseDataProp;
  }

  public Map<String, String> getChildKeyToJoinHelperColumn() {
    return childKeyToJoinHelperColumn;
  }

  public Map<String, List<ChildFieldOutputMapping>> getChildKeyToOutputMappings() {
    return childKeyToOutputMappings;
  }

  /**
   * 后置处理器入口：执行批量优化逻辑
   */
  @Override
  public void transform(TableInfo tableInfo, IDataTableEngine dataTableEngine) {
    // Without batch optimization the sub-table is left as is, since processRow already expanded
    // the rows fully.
    if (!this.batchOptimizationEnabled) {
      return;
    }

    String subTableName = tableInfo.getTableName();
    // A fresh loader and executor are built per call over the engine passed in.
    FlexFieldBatchLoader batchLoader = new FlexFieldBatchLoader(dataTableEngine);
    FlexFieldJoinExecutor joinExecutor = new FlexFieldJoinExecutor(dataTableEngine);
    Connection con = null;
    Statement stmt = null;
    Map<String, String> refTableMap = null;
    String finalTableName = null;
    boolean subTableDropped = false;

    try {
      // 1. 加载参照表
      refTableMap = batchLoader.batchLoadReferenceTables(
          this.childKeyToBaseDataProp.values(), tableInfo);

      // 2. 构建Join配置并执行Join
      List<FlexChildFieldJoinConfig> joinConfigs = buildJoinConfigs();
      // The join output lives under the returned name; each config carries the helper column,
      // entity, key column and output columns of one base-data child.
      finalTableName = joinExecutor.executeJoin(subTableName, refTableMap, joinConfigs, tableInfo);

      // 3. 子表替换：DROP旧表 + RENAME新表
      long replaceStart = System.currentTimeMillis();
      con = dataTableEngine.getConnectionForWrite(tableInfo);
      stmt = con.createStatement();
      // The drop must come before the rename because the joined table takes over the old name;
      // between the two statements no table of that name exists.
      stmt.execute("DROP TABLE IF EXISTS " + subTableName);
      subTableDropped = true;
      stmt.execute("ALTER TABLE " + finalTableName + " RENAME TO " + subTableName);
      // Closed and nulled so the finally block does not close it a second time.
      stmt.close();
      stmt = null;
      long replaceElapsed = System.currentTimeMillis() - replaceStart;
      LogUtil.info("Flex field transform: table replacement completed, subTableName="
          + subTableName + ", elapsed=" + replaceElapsed + "ms");

      // 4. 清理参照表
      stmt = con.createStatement();
      // Each failed drop is only logged, so a leftover reference table does not fail a transform
      // whose sub-table is already replaced.
      for (String refTableName : refTableMap.values()) {
        try {
          stmt.execute("DROP TABLE IF EXISTS " + refTableName);
        } catch (Exception e) {
          LogUtil.warn("Flex field transform: failed to clean up reference table, refTableName="
              + refTableName + ", " + e.getMessage());
        }
      }
      stmt.close();
      stmt = null;
      // Nulled so closeSafely in the finally block skips it.
      con.close();
      con = null;

      LogUtil.info("Flex field transform completed, subTableName=" + subTableName);

    } catch (Exception e) {
      LogUtil.error("Flex field transform failed: " + e.getMessage(), e);
      try {
        // The connection may never have been opened or may already be closed, so a new write
        // connection is taken; it is assigned to con so the finally block closes it.
        if (con == null || con.isClosed()) {
          con = dataTableEngine.getConnectionForWrite(tableInfo);
        }
        Statement cleanStmt = con.createStatement();
        // Only tables that exist are dropped: finalTableName is set only after the join returned,
        // and refTableMap only after loading succeeded. Once the old sub-table is dropped, the
        // joined table holds the only copy of the rows and is kept.
        if (finalTableName != null && !subTableDropped) {
          cleanStmt.execute("DROP TABLE IF EXISTS " + finalTableName);
        }
        if (refTableMap != null) {
          for (String refTableName : refTableMap.values()) {
            cleanStmt.execute("DROP TABLE IF EXISTS " + refTableName);
          }
        }
        cleanStmt.close();
      } catch (Exception ex) {
        LogUtil.warn("Flex field transform: rollback cleanup failed: " + ex.getMessage());
      }
      // Rethrown wrapped after cleanup, so the caller still sees that the transform failed.
      throw new RuntimeException("Flex field transform error: " + e.getMessage(), e);
    } finally {
      closeSafely(stmt);
      closeSafely(con);
    }
  }

  private void deleteTempFile(String filePath) {
    try {
      File file = new File(filePath);
      if (file.exists()) {
        file.delete();
      }
    } catch (Exception e) {
      LogUtil.warn("Flex field optimization: failed to delete temp file, path=" + filePath
          + ", error=" + e.getMessage());
    }
  }

  /**
   * Close errors are swallowed so that closing in the finally block never hides the exception
   * raised in the try or catch.
   */
  private void closeSafely(AutoCloseable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (Exception e) {
        // ignore
      }
    }
  }

  /**
   * 构建Join配置列表
   */
  private List<FlexChildFieldJoinConfig> buildJoinConfigs() {
    // One config per base-data composite key, in the iteration order of childKeyToBaseDataProp.
    List<FlexChildFieldJoinConfig> configs = new ArrayList<>();
    for (Map.Entry<String, FlexBaseDataProp> entry : this.childKeyToBaseDataProp.entrySet()) {
      // The key held here is the composite key, such as "flex_f1", which also keys the helper
      // column and output mapping maps.
      String compositeKey = entry.getKey();
      FlexBaseDataProp baseDataProp = entry.getValue();
      String joinHelperColumnName = this.childKeyToJoinHelperColumn.get(compositeKey);

      String entityName = baseDataProp.getEntityName();
      String primaryKeyColumn = baseDataProp.getPrimaryKey();
      // Every config passes "BIGINT" as the key type.
      String primaryKeyType = "BIGINT";

      // 构建输出列映射: 输出列名 → 参照表属性名
      Map<String, String> outputColumnToRefProperty = new LinkedHashMap<>();
      // The LinkedHashMap keeps the mappings in flexRefProps order; a missing list gives an empty
      // map.
      List<ChildFieldOutputMapping> mappings = this.childKeyToOutputMappings.get(compositeKey);
      if (mappings != null) {
        for (ChildFieldOutputMapping mapping : mappings) {
          outputColumnToRefProperty.put(mapping.getOutputColumnName(), mapping.getRefPropertyName());
        }
      }

      configs.add(new FlexChildFieldJoinConfig(
          compositeKey,
          joinHelperColumnName,
          entityName,
          primaryKeyColumn,
          primaryKeyType,
          outputColumnToRefProperty));
    }
    return configs;
  }

  @Override
  public void processRow(TableRowObject tableRowObject) {
    if (null == this.erpRuntimeFlexFields) {
      return;
    }

    // The path is fixed for the whole run; the batch path registers no delete listener, so visible
    // child property names are collected only on the other path.
    if (this.batchOptimizationEnabled) {
      // ===== 批量优化路径 =====
      processRowRawValue(tableRowObject);
    } else {
      // Per-row map from flex field key to the child property names that held a value in this
      // row.
      Map<String, Set<String>> visibleFlexRefProps = new HashMap<>(16);

      // 遍历所有弹性域字段
      for (ErpRuntimeFlexField erpRuntimeFlexField : this.erpRuntimeFlexFields) {
        Set<String> selectedChildKeys =
            this.selectedChildKeysMap.get(erpRuntimeFlexField.getFieldKey());
        if (null != selectedChildKeys && !selectedChildKeys.isEmpty()) {
          FlexField flexField = erpRuntimeFlexField.getFlexField();
          ComplexFieldData flexFieldData = tableRowObject.getFieldData(flexField.getKey(),
              ComplexFieldData.class);

          // Rows without data for this flex field add no entry, so the listener skips that field
          // for them.
          if (null == flexFieldData) {
            continue;
          }

          // 传入选中的childKeys
          Set<String> existVisibleProps = parseFlexFieldValue(
              erpRuntimeFlexField, flexFieldData, selectedChildKeys);
          visibleFlexRefProps.put(erpRuntimeFlexField.getFieldKey(), existVisibleProps);
        }
      }

      // Bookkeeping is deferred until the row's fate is known; a deleted row adds nothing to the
      // shared visible sets.
      tableRowObject.addDeleteListener(new RowDeleteListener(visibleFlexRefProps));
    }
  }

  /**
   * 批量优化模式下的行处理：解析rawValue的JSON，
   * 填充辅助列和innerFieldData，展开非基础资料子字段
   */
  private void processRowRawValue(TableRowObject tableRowObject) {
    // 解析rawValue，填充辅助列 + innerFieldData + 非基础资料子字段
    for (ErpRuntimeFlexField erpRuntimeFlexField : this.erpRuntimeFlexFields) {
      Set<String> selectedChildKeys =
          this.selectedChildKeysMap.get(erpRuntimeFlexField.getFieldKey());
      if (null == selectedChildKeys || selectedChildKeys.isEmpty()) {
        continue;
      }

      FlexField flexField = erpRuntimeFlexField.getFlexField();
      ComplexFieldData complexFieldData = tableRowObject.getFieldData(
          flexField.getKey(), ComplexFieldData.class);
      if (null == complexFieldData) {
        continue;
      }

      String rawValue = complexFieldData.getRawValue();
      // A blank raw value leaves the helper columns and child fields of this flex field untouched.
      if (StringUtils.isBlank(rawValue)) {
        continue;
      }

      // 解析为JSONObject，快速Map查找
      JSONObject flexJson;
      try {
        flexJson = JSONObject.parseObject(rawValue);
      } catch (Exception e) {
        // The bad raw value is logged in full and the row is not dropped; only this flex field's
        // child outputs are cleared.
        LogUtil.warn("Flex field JSON parse failed, fieldKey=" + flexField.getKey()
            + ", rawValue=" + rawValue + ", error:" + e.getMessage());
        // 解析失败时，将子字段输出空值
        outputNullForAllChildFields(erpRuntimeFlexField, complexFieldData);
        continue;
      }

      // A null parse result is skipped without clearing anything.
      if (null == flexJson) {
        continue;
      }

      // 填充非基础资料子字段的关联字段值
      List<TextFieldMapping> textMappings =
          this.textFieldMappingsByFlexField.get(erpRuntimeFlexField.getFieldKey());
      if (null != textMappings) {
        for (TextFieldMapping textMapping : textMappings) {
          // Children missing from the JSON leave their inner field unchanged; present values are
          // stored in string form, so a number 12 becomes "12" and a nested object its JSON text.
          Object jsonValue = flexJson.get(textMapping.getChildKey());
          if (null != jsonValue) {
            complexFieldData.setInnerFieldData(textMapping.getAssociateName(),
                String.valueOf(jsonValue));
          }
        }
      }

      // 填充辅助列和innerFieldData（基础资料子字段）
      for (String childKey : selectedChildKeys) {
        String compositeKey = erpRuntimeFlexField.getFieldKey() + "_" + childKey;
        // Non-base-data children were already handled by the text mappings above.
        if (!this.childKeyToBaseDataProp.containsKey(compositeKey)) {
          continue;
        }

        String joinHelperColumnName = this.childKeyToJoinHelperColumn.get(compositeKey);
        if (null == joinHelperColumnName) {
          continue;
        }

        // 从JSON中提取字段值，转为字符串
        Object jsonValue = flexJson.get(childKey);
        // An absent key yields null, which is then written to both the helper column and the
        // dot-path field.
        String valueStr = null != jsonValue ? String.valueOf(jsonValue) : null;

        // 设置辅助列原始值
        List<FieldData> innerFieldDatas = complexFieldData.getInnerFieldDatas();
        // Only the first inner field whose Qing field name equals the helper column, such as
        // "flex_f1", is changed; if none matches, nothing is written there.
        for (FieldData innerFieldData : innerFieldDatas) {
          if (joinHelperColumnName.equals(innerFieldData.getQingFieldName())) {
            innerFieldData.changeData(valueStr);
            break;
          }
        }

        // 设置dot-path字段的输出值
        String joinHelperAssociateName = this.childKeyToJoinHelperAssociateName.get(compositeKey);
        // The row field under the associate name, such as "fk.f1", gets the same value; a row
        // lacking that field is skipped.
        FieldData dotFieldData = tableRowObject.getFieldData(joinHelperAssociateName);
        if (null != dotFieldData) {
          dotFieldData.changeData(valueStr);
        }
      }
    }
  }

  /**
   * 当JSON解析失败时，将弹性域子字段输出设为空值
   *
   * @param erpRuntimeFlexField 弹性域运行时对象
   * @param complexFieldData    复杂字段数据
   */
  private void outputNullForAllChildFields(ErpRuntimeFlexField erpRuntimeFlexField,
      ComplexFieldData complexFieldData) {
    FlexField flexField = erpRuntimeFlexField.getFlexField();
    List<Property> allFlexRefProps =
        (List<Property>)flexField.getCustomInfo("flexRefProps");
    // Without flexRefProps nothing is cleared.
    if (null != allFlexRefProps) {
      for (Property property : allFlexRefProps) {
        // 跳过subFlexFieldKey中不含子属性路径的字段
        String subFlexKey =
            property.getExtensionValue("subFlexFieldKey", String.class);
        // Nulls properties without a subFlexFieldKey and those with a child path such as
        // "f1.name"; a key with no dot or with a leading dot keeps its current value.
        if (null == subFlexKey || subFlexKey.indexOf('.') > 0) {
          complexFieldData.setInnerFieldData(property.getAssociateName(), null);
        }
      }
    }
  }

  /**
   * 非基础资料子字段映射（这些值只能从rawValue JSON获取）
   */
  private static class TextFieldMapping {
    /**
     * Key looked up in the parsed raw JSON.
     */
    private final String childKey;
    /**
     * Name under which the JSON value is written into the complex field's inner data.
     */
    private final String associateName;

    TextFieldMapping(String childKey, String associateName) {
      this.childKey = childKey;
      this.associateName = associateName;
    }

    String getChildKey() {
      return childKey;
    }

    String getAssociateName() {
      return associateName;
    }
  }

  /**
   * 处理传统路径下弹性域
   *
   * @param erpRuntimeFlexField 弹性域运行时对象
   * @param flexFieldData 复杂字段数据
   * @param selectedChildKeys 选中的childKey集合
   * @return 有值的子属性名集合
   */
  private Set<String> parseFlexFieldValue(ErpRuntimeFlexField erpRuntimeFlexField,
      ComplexFieldData flexFieldData, Set<String> selectedChildKeys) {
    List<Property> allFlexRefProps = (List<Property>)erpRuntimeFlexField.getFlexField()
        .getCustomInfo("flexRefProps");
    Set<String> visibleProps = new HashSet<>();
    try {
      // With no flexRefProps or a blank raw value nothing is converted; the raw value stays as it
      // was and an empty set is returned.
      if (null != allFlexRefProps && StringUtils.isNotBlank(flexFieldData
              .getRawValue())) {
        FlexFieldDetail flexFieldDetail =
            QingServiceHelper.convertToFlexDetail(erpRuntimeFlexField.getFlexField(),
                flexFieldData.getRawValue(), erpRuntimeFlexField.getInvalidBaseFlex(),
                false, selectedChildKeys);
        // Values are keyed by property name, so each flexRefProps entry is matched by getName()
        // and written under its associate name. Afterwards the raw value is replaced by the
        // formatted detail JSON, or by an empty string when no child value was found.
        Map<String, Object> subPropertyValues = flexFieldDetail.getInnerFlexPropDatas();
        // 此处判断存在的明细
        for (int i = 0; i < allFlexRefProps.size(); i++) {
          Property property = allFlexRefProps.get(i);
          String propName = property.getName();
          Object value = subPropertyValues.get(propName);
          // Null values are neither written nor counted as visible, so that child keeps its
          // previous inner value.
          if (null != value) {
            visibleProps.add(propName);
            // 设置子字段值
            flexFieldData.setInnerFieldData(property.getAssociateName(), value);
          }
        }
        // 将RawValue替换为转换后的JSON内容
        flexFieldData.changeData(
            subPropertyValues.isEmpty() ? "" : flexFieldDetail.formateAsJson());
      }
    } catch (IOException ex) {
      // The exception is only logged; properties recorded before it stay in the returned set and
      // their inner values stay written.
      LogUtil.warn("get flex prop value error:" + ex.getMessage());
    }
    return visibleProps;
  }

  /**
   * Holds one row's visible property names until the row is known to be kept.
   */
  private class RowDeleteListener implements ITableRowDeleteListener {

    /**
     * The initial empty map is replaced by the constructor argument, so the listener reads the
     * caller's map directly.
     */
    private Map<String, Set<String>> flexFieldVisibleRefProps = new HashMap<>();

    public RowDeleteListener(Map<String, Set<String>> map) {
      this.flexFieldVisibleRefProps = map;
    }

    @Override
    public void onRowDeleted(boolean isDeleted) {
      // 行未被删除时才汇总可见子属性
      if (!isDeleted) {
        // Adds into each flex field's getAllVisibleFlexRefPropNames set, which is shared across
        // rows, so it grows into the union over all kept rows; entries are looked up by
        // getFieldKey().
        for (ErpRuntimeFlexField runtimeFlexField : erpRuntimeFlexFields) {
          Set<String> set =
              flexFieldVisibleRefProps.get(runtimeFlexField.getFieldKey());
          // 汇总该行可见的弹性域子属性
          if (null != set) {
            runtimeFlexField.getAllVisibleFlexRefPropNames().addAll(set);
          }
        }
      }
    }

  }

}
