/*
 * Normalises single-select combo values. A trimmed value is kept only when it is one of the
 * field's item keys; otherwise it becomes null.
 */
package kd.bos.mservice.abi.extension.impl.dataprocess;

import java.util.Map;

import com.kingdee.abi.api.customtable.model.TableRowObject;

import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.mservice.abi.data.util.QingServiceHelper;

/**
 * 枚举(下拉)字段：值规整为枚举项的值，不是枚举项的值置空
 */
public class EntityEnumFieldDataProcessor extends AbstractFieldKindDataProcessor {

	@Override
	protected Map<String, AnalysisField> kindFields(String entityNumber) {
		Map<String, AnalysisField> fields = QingServiceHelper.getFieldMapByClass(entityNumber, ComboProp.class);
		// Multi-select fields also come back from the ComboProp lookup, so they are dropped here;
		// MulComboFieldDataProcessor converts them. removeIf on the values view edits the returned
		// map in place.
		fields.values().removeIf(field -> field.getSrcFieldProp() instanceof MulComboProp);
		return fields;
	}

	@Override
	protected Object convert(TableRowObject row, String associateName, AnalysisField field, Object value) {
		String item = String.valueOf(value).trim();
		// Example: " 2 " is trimmed to "2" and kept when the items contain key "2", while "9" with
		// no such item yields null.
		return ((ComboProp) field.getSrcFieldProp()).getItems().containsKey(item) ? item : null;
	}
}
