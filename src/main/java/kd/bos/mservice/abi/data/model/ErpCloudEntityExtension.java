/*
 * Holds the extension data attached to a business entity. The collections start empty rather than
 * null. Setters replace them by reference, while makeCopy builds new containers. getField looks up
 * a column by key in the full column list.
 */
package kd.bos.mservice.abi.data.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.qing.ComplexField;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.FlexField;

/**
 * 业务实体的外挂扩展：弹性域、复合字段、核算项字段、全部列及实体主键
 */
public class ErpCloudEntityExtension {

    private List<FlexField> flexFieldList = new ArrayList<>();
    private List<ComplexField> complexFields = new ArrayList<>();
    private Set<String> itemClassFieldNames = new HashSet<>();
    private List<Field> totalEntityColumns = new ArrayList<>();
    private Map<String, String> entityPkFieldMap = new HashMap<>();

    /**
     * A shallow copy. Each collection is new, so adding to or removing from the copy leaves the
     * source alone, but the FlexField, ComplexField and Field objects are shared.
     */
    public ErpCloudEntityExtension makeCopy() {
        ErpCloudEntityExtension copy = new ErpCloudEntityExtension();
        copy.flexFieldList = new ArrayList<>(flexFieldList);
        copy.complexFields = new ArrayList<>(complexFields);
        copy.itemClassFieldNames = new HashSet<>(itemClassFieldNames);
        copy.totalEntityColumns = new ArrayList<>(totalEntityColumns);
        copy.entityPkFieldMap = new HashMap<>(entityPkFieldMap);
        return copy;
    }

    /**
     * 按字段key取列
     */
    public Field getField(String fieldKey) {
        // A linear scan that returns the first column whose key equals fieldKey, or null when none
        // does.
        for (Field field : totalEntityColumns) {
            if (field.getKey().equals(fieldKey)) {
                return field;
            }
        }
        return null;
    }

    public List<FlexField> getFlexFieldList() {
        // Returns the live list; changes made by callers affect this extension.
        return flexFieldList;
    }

    public void setFlexFieldList(List<FlexField> flexFieldList) {
        // Stores the given reference without copying; a null here would break later loops over the
        // list.
        this.flexFieldList = flexFieldList;
    }

    public void setComplexFields(List<ComplexField> complexFields) {
        this.complexFields = complexFields;
    }

    public void setItemClassFieldNames(Set<String> itemClassFieldNames) {
        this.itemClassFieldNames = itemClassFieldNames;
    }

    /**
     * Returns the live list that getField searches.
     */
    public List<Field> getTotalEntityColumns() {
        return totalEntityColumns;
    }

    public void setTotalEntityColumns(List<Field> totalEntityColumns) {
        this.totalEntityColumns = totalEntityColumns;
    }

    /**
     * Returns the live map.
     */
    public Map<String, String> getEntityPkFieldMap() {
        return entityPkFieldMap;
    }

    public void setEntityPkFieldMap(Map<String, String> entityPkFieldMap) {
        this.entityPkFieldMap = entityPkFieldMap;
    }
}
