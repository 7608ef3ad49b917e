// Stand-in for the BI engine's runtime entity: a design-time entity prepared for a query. init
// selects the selected properties (of the white list, when one is given) and the selected children
// of its tree properties, each an output field of the meta information. initFilter turns the
// entity's filter items into runtime filters of the given classes: joined only by AND, those whose
// property has a column go to the pushdownable filter and the rest to the unpushdownable one; with
// an OR anywhere all go to one of the two, the pushdownable one only when all can be pushed down.
package com.kingdee.abi.data.model.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.data.domain.unionsource.EntityExtractContext;
import com.kingdee.abi.data.model.designtime.AbstractEntity;
import com.kingdee.abi.data.model.designtime.AbstractSource;
import com.kingdee.abi.data.model.designtime.DesigningDataType;
import com.kingdee.abi.data.model.designtime.Entity;
import com.kingdee.abi.data.model.designtime.FilterItem;
import com.kingdee.abi.data.model.designtime.Property;
import com.kingdee.abi.data.model.designtime.TreeProperty;
import com.kingdee.abi.data.model.runtime.flexfield.IRuntimeFlexField;
import com.kingdee.abi.datasource.meta.DataType;
import com.kingdee.abi.datasource.meta.MetaInfo;

public class RuntimeEntity {

    private final AbstractEntity entity;
    private final Set<String> whiteProperties;
    private final AbstractSource source;
    private final UserContext userContext;
    private final String ownerId;
    private final List<RuntimeProperty> selectedPriProperties = new ArrayList<>();
    private final Map<String, RuntimeProperty> selectedPriPropertyMap = new LinkedHashMap<>();
    private final List<RuntimeProperty> outputProperties = new ArrayList<>();
    private final Map<String, IRuntimeFlexField> flexFieldMap = new LinkedHashMap<>();
    private MetaInfo metaInfo = new MetaInfo();
    private EntityExtractContext entityExtractContext;
    private IRuntimeFilter pushdownableFilter;
    private IRuntimeFilter unPushdownableFilter;

    public RuntimeEntity(AbstractEntity entity, Set<String> whiteProperties, AbstractSource source,
            UserContext userContext, String ownerId) {
        this.entity = entity;
        this.whiteProperties = whiteProperties;
        this.source = source;
        this.userContext = userContext;
        this.ownerId = ownerId;
    }

    public void init(Object option) {
        if (!(entity instanceof Entity)) {
            return;
        }
        for (Property property : ((Entity) entity).getProperties()) {
            if (property.isSelected() && (whiteProperties == null || whiteProperties.contains(property.getName()))) {
                select(property);
            }
        }
        for (TreeProperty tree : ((Entity) entity).getTreeNodeProperties()) {
            for (Property child : tree.getChildren() == null ? new ArrayList<Property>() : tree.getChildren()) {
                if (child.isSelected() && !selectedPriPropertyMap.containsKey(child.getName())) {
                    select(child);
                }
            }
        }
    }

    private void select(Property property) {
        RuntimeProperty runtimeProperty = new RuntimeProperty(property);
        DataType type = property.getDataType() == DesigningDataType.NUMBER ? DataType.NUMBER
                : property.getDataType() == DesigningDataType.DATETIME ? DataType.DATETIME : DataType.STRING;
        runtimeProperty.setInputDataType(type);
        runtimeProperty.setOutputDataType(type);
        selectedPriProperties.add(runtimeProperty);
        selectedPriPropertyMap.put(property.getName(), runtimeProperty);
        outputProperties.add(runtimeProperty);
        metaInfo.addField(property.getName(), property.getAlias(), type);
    }

    public String getName() {
        return entity.getName();
    }

    public String getAlias() {
        return entity.getAlias();
    }

    public String getAssociateName() {
        return entity.getAssociateName();
    }

    public AbstractEntity getOrinalEntity() {
        return entity;
    }

    public AbstractSource getSource() {
        return source;
    }

    public Object getExtension(Class<?> type) {
        return entity instanceof Entity ? ((Entity) entity).getExtension(type) : null;
    }

    public List<RuntimeProperty> getSelectedPriProperties() {
        return selectedPriProperties;
    }

    public Map<String, RuntimeProperty> getSelectedPriPropertyMap() {
        return selectedPriPropertyMap;
    }

    public List<RuntimeProperty> getOutputProperties() {
        return outputProperties;
    }

    public Map<String, IRuntimeFlexField> getFlexFieldMap() {
        return flexFieldMap;
    }

    public MetaInfo getMetaInfo() {
        return metaInfo;
    }

    public EntityExtractContext getEntityExtractContext() {
        return entityExtractContext;
    }

    public void setEntityExtractContext(EntityExtractContext entityExtractContext) {
        this.entityExtractContext = entityExtractContext;
    }

    /** Field name to associate name of every property of the entity. */
    public Map<String, String> getAllAssociateNameMap() {
        Map<String, String> map = new LinkedHashMap<>();
        if (entity instanceof Entity) {
            for (Property property : ((Entity) entity).getProperties()) {
                map.put(property.getName(), property.getAssociateName());
            }
        }
        return map;
    }

    public void initFilter(Class<? extends AbstractRuntimeCompareFilter> compareClass,
            Class<? extends AbstractRuntimeLogicalFilter> logicalClass, RuntimeFilterUtil.Prediction prediction) {
        pushdownableFilter = null;
        unPushdownableFilter = null;
        List<FilterItem> items = entity.getFilters() == null ? new ArrayList<>() : entity.getFilters();
        boolean anyOr = false;
        boolean allPushdown = true;
        List<AbstractRuntimeCompareFilter> filters = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            FilterItem item = items.get(i);
            anyOr |= i > 0 && item.getLogicOp() == FilterItem.LogicOp.OR;
            RuntimeProperty property = null;
            for (Property p : entity instanceof Entity ? ((Entity) entity).getProperties() : new ArrayList<Property>()) {
                if (p.getName().equals(item.getProprety())) {
                    property = new RuntimeProperty(p);
                }
            }
            try {
                filters.add(compareClass.getConstructor(FilterItem.class, RuntimeProperty.class).newInstance(item, property));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            allPushdown &= filters.get(i).isPushdownable();
            if (item.getCompareOp() == FilterItem.CompareOp.IN && item.getValue() instanceof java.util.Collection
                    && ((java.util.Collection<?>) item.getValue()).isEmpty()) {
                prediction.setAlwaysFalse(!anyOr);
            }
        }
        if (anyOr) {
            IRuntimeFilter all = chain(logicalClass, filters, items, null);
            if (allPushdown) {
                pushdownableFilter = all;
            } else {
                unPushdownableFilter = all;
            }
            return;
        }
        pushdownableFilter = chain(logicalClass, filters, items, Boolean.TRUE);
        unPushdownableFilter = chain(logicalClass, filters, items, Boolean.FALSE);
    }

    private IRuntimeFilter chain(Class<? extends AbstractRuntimeLogicalFilter> logicalClass,
            List<AbstractRuntimeCompareFilter> filters, List<FilterItem> items, Boolean pushdown) {
        IRuntimeFilter result = null;
        for (int i = 0; i < filters.size(); i++) {
            if (pushdown != null && filters.get(i).isPushdownable() != pushdown) {
                continue;
            }
            try {
                result = result == null ? filters.get(i) : logicalClass.getConstructor(FilterItem.LogicOp.class,
                        IRuntimeFilter.class, IRuntimeFilter.class).newInstance(pushdown == null ? items.get(i).getLogicOp()
                        : FilterItem.LogicOp.AND, result, filters.get(i));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    public IRuntimeFilter getPushdownableFilter() {
        return pushdownableFilter;
    }

    public IRuntimeFilter getUnPushdownableFilter() {
        return unPushdownableFilter;
    }
}
