/*
 * Converts the id in an item-class field into a name. It looks the id up in the entity named by
 * the type field on the same row, and keeps the id when no name is found.
 */
package kd.bos.mservice.abi.extension.impl.dataprocess;

import java.util.Map;

import com.kingdee.abi.api.customtable.model.FieldData;
import com.kingdee.abi.api.customtable.model.TableRowObject;

import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.mservice.abi.data.util.QingServiceHelper;

/**
 * 核算项(项目类型)字段：按同行类型字段指明的实体，将数据id转为名称
 */
public class ItemClassFieldDataProcessor extends AbstractFieldKindDataProcessor {

	@Override
	protected Map<String, AnalysisField> kindFields(String entityNumber) {
		return QingServiceHelper.getItemClassFields(entityNumber);
	}

	@Override
	protected Object convert(TableRowObject row, String associateName, AnalysisField field, Object value) {
		// Keeps everything up to and including the last dot, so the type field is read beside this
		// field. For "entry.item" the prefix is "entry."; with no dot, lastIndexOf gives -1 and
		// the prefix is empty.
		String prefix = associateName.substring(0, associateName.lastIndexOf('.') + 1);
		FieldData type = row.getFieldData(prefix + ((ItemClassProp) field.getSrcFieldProp()).getTypePropName());
		// A missing type field, or a null type value, skips the lookup and falls back to the id.
		String name = type == null || type.getData() == null ? null : nameOf(String.valueOf(type.getData()), value);
		return name == null ? value : name;
	}
}
