// Stand-in for the host platform's analysis field description; buildField makes the Field of the
// analysis table from it (type from the column's SQL type, enum items of combo columns, the
// referred entity of a base-data id, the markers of item-class, admin-division and multi-combo
// columns, and a FlexField for a flex column).
package kd.bos.entity.qing;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.kingdee.abi.data.model.designtime.DesigningDataType;
import com.kingdee.abi.data.model.designtime.Property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulComboProp;

public class AnalysisField extends FilterField {

    private final String entity;
    private final String displayName;
    private final int dbType;

    public AnalysisField(String fullFieldName, String entity, IDataEntityProperty srcFieldProp,
            IDataEntityProperty fieldProp, String refEntityId, String displayName, int dbType) {
        super(fullFieldName, srcFieldProp, fieldProp, refEntityId);
        this.entity = entity;
        this.displayName = displayName;
        this.dbType = dbType;
    }

    public boolean isAnalysis() {
        return true;
    }

    public Field buildField() {
        IDataEntityProperty src = getRefEntityId() == null ? getSrcFieldProp() : null;
        Field field = src instanceof FlexProp ? buildFlexField() : new Field();
        field.setKey(getFullFieldName());
        field.setEntity(entity);
        field.setName(new LocaleString(displayName));
        field.setFieldType(fieldType(dbType).toNumber());
        if (src instanceof BasedataProp) {
            field.setRefEntity(((BasedataProp) src).getBaseEntityId());
        }
        if (src instanceof ComboProp) {
            Map<String, LocaleString> items = new LinkedHashMap<>();
            ((ComboProp) src).getItems().forEach((k, v) -> items.put(k, new LocaleString(v)));
            field.setEnumItems(items);
        }
        if (src instanceof ItemClassProp) {
            field.addCustomInfo("typeAnalyseField", ((ItemClassProp) src).getTypePropName());
        }
        if (src instanceof AdminDivisionProp) {
            field.addCustomInfo("admin_division_field", Boolean.TRUE);
        }
        if (src instanceof MulComboProp) {
            field.addCustomInfo("mul_combo_field", Boolean.TRUE);
        }
        return field;
    }

    /**
     * The enabled flex properties, and as "flexRefProps" one child property per flex child
     * ("flex_child", the id of a base-data child, the value of a text child) and one per number and
     * name column of the entity a base-data child refers to ("flex_child_column").
     */
    private FlexField buildFlexField() {
        FlexField field = new FlexField();
        String key = getFullFieldName();
        List<Property> children = new ArrayList<>();
        for (FlexProperty flexProperty : FlexEntityMetaUtils.getEnabledFlexProperties()) {
            field.addFlexProp(flexProperty);
            String child = flexProperty.getFlexNumber();
            boolean baseData = "1".equals(flexProperty.getValueType()) || "2".equals(flexProperty.getValueType());
            children.add(flexChild(key + "_" + child, key + "." + child, displayName + "." + child,
                    baseData ? child : child + ".value"));
            MainEntityType ref = baseData ? EntityMetadataCache.getDataEntityType(flexProperty.getValueSource()) : null;
            for (String column : new String[]{"number", "name"}) {
                FieldProp prop = ref == null ? null : (FieldProp) ref.getProperties().get(column);
                if (prop != null) {
                    children.add(flexChild(key + "_" + child + "_" + column, key + "." + child + "." + column,
                            displayName + "." + child + "." + prop.getDisplayName(), child + "." + column));
                }
            }
        }
        field.addCustomInfo("flexRefProps", children);
        return field;
    }

    private static Property flexChild(String name, String associateName, String alias, String subFlexFieldKey) {
        Property property = new Property();
        property.setName(name);
        property.setAssociateName(associateName);
        property.setAlias(alias);
        property.setDataType(DesigningDataType.STRING);
        property.addExtensionData("subFlexFieldKey", subFlexFieldKey);
        property.addExtensionData("isOrmSupported", false);
        return property;
    }

    static QingFieldType fieldType(int dbType) {
        switch (dbType) {
            case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
                return QingFieldType.Number;
            case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT:
                return QingFieldType.Int;
            case Types.TIMESTAMP:
                return QingFieldType.DateTime;
            case Types.DATE:
                return QingFieldType.Date;
            case Types.BOOLEAN: case Types.BIT:
                return QingFieldType.Boolean;
            default:
                return QingFieldType.String;
        }
    }
}
