// Stand-in for the host platform's analysis field description; buildField makes the Field of the
// analysis table from it (type from the column's SQL type, enum items of combo columns, the
// referred entity of a base-data id).
package kd.bos.entity.qing;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;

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
        Field field = new Field();
        field.setKey(getFullFieldName());
        field.setEntity(entity);
        field.setName(new LocaleString(displayName));
        field.setFieldType(fieldType(dbType).toNumber());
        if (getRefEntityId() == null && getSrcFieldProp() instanceof BasedataProp) {
            field.setRefEntity(((BasedataProp) getSrcFieldProp()).getBaseEntityId());
        }
        if (getRefEntityId() == null && getSrcFieldProp() instanceof ComboProp) {
            Map<String, LocaleString> items = new LinkedHashMap<>();
            ((ComboProp) getSrcFieldProp()).getItems().forEach((k, v) -> items.put(k, new LocaleString(v)));
            field.setEnumItems(items);
        }
        return field;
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
