/*
 * Turns a comma-separated list of multi-select item keys into a comma-separated list of their item
 * names.
 */
package kd.bos.mservice.abi.extension.impl.dataprocess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.kingdee.abi.api.customtable.model.TableRowObject;

import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.mservice.abi.data.util.QingServiceHelper;

/**
 * 多选下拉字段：逗号分隔的多个枚举值转为其名称
 */
public class MulComboFieldDataProcessor extends AbstractFieldKindDataProcessor {

	@Override
	protected Map<String, AnalysisField> kindFields(String entityNumber) {
		return QingServiceHelper.getMulComboFields(entityNumber);
	}

	@Override
	protected Object convert(TableRowObject row, String associateName, AnalysisField field, Object value) {
		Map<String, String> items = ((MulComboProp) field.getSrcFieldProp()).getItems();
		List<String> names = new ArrayList<>();
		for (String item : String.valueOf(value).split(",")) {
			if (!item.trim().isEmpty()) {
				// Blank pieces are dropped, and keys with no item stay as their trimmed key. With
				// items {a=Apple}, the value "a, ,x" becomes "Apple,x".
				names.add(items.getOrDefault(item.trim(), item.trim()));
			}
		}
		// A value holding only commas or blanks yields the empty string, not null.
		return String.join(",", names);
	}
}
