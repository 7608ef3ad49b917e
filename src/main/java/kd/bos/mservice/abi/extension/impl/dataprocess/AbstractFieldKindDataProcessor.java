/*
 * Base class for row processors that rewrite values of one kind of field. prepareParamDatas
 * matches the runtime entity's selected properties against the subclass's fields of that kind and
 * keeps those without a ref entity id. processRow then replaces each kept field's non-null value
 * with the output of convert. nameOf is a helper for subclasses that need a base-data name.
 */
package kd.bos.mservice.abi.extension.impl.dataprocess;

import java.util.LinkedHashMap;
import java.util.Map;

import com.kingdee.abi.api.customtable.interfaces.QingTableRowDataProcessorAdapter;
import com.kingdee.abi.api.customtable.model.FieldData;
import com.kingdee.abi.api.customtable.model.TableRowObject;
import com.kingdee.abi.data.model.runtime.RuntimeEntity;
import com.kingdee.abi.data.model.runtime.RuntimeProperty;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.mservice.abi.extension.common.ProcessorParamName;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 某一类字段的取数后处理：准备时找出运行时实体中选中的该类字段，逐行转换其值
 */
public abstract class AbstractFieldKindDataProcessor extends QingTableRowDataProcessorAdapter {

	// 关联名 -> 分析字段
	protected final Map<String, AnalysisField> fields = new LinkedHashMap<>();

	/**
	 * 实体中该类字段，key为字段全名
	 */
	protected abstract Map<String, AnalysisField> kindFields(String entityNumber);

	/**
	 * Gets the row, the associate name, the matched field and the current non-null value, and
	 * returns the replacement value.
	 */
	protected abstract Object convert(TableRowObject row, String associateName, AnalysisField field, Object value);

	@Override
	public void prepareParamDatas(Map<String, Object> params) {
		// Both params must be present with these types, otherwise the cast or the loop fails.
		RuntimeEntity runtimeEntity = (RuntimeEntity) params.get(ProcessorParamName.RUNTIME_ENTITY);
		Map<String, AnalysisField> kindFields = kindFields((String) params.get(ProcessorParamName.ENTITY_NUMBER));
		for (RuntimeProperty property : runtimeEntity.getSelectedPriProperties()) {
			// A match needs the property's associate name to equal the key returned by kindFields.
			AnalysisField field = kindFields.get(property.getAssociateName());
			// Fields with a ref entity id are skipped, so only fields without a referenced entity
			// get converted.
			if (field != null && field.getRefEntityId() == null) {
				fields.put(property.getAssociateName(), field);
			}
		}
	}

	@Override
	public void processRow(TableRowObject row) {
		for (Map.Entry<String, AnalysisField> entry : fields.entrySet()) {
			FieldData data = row.getFieldData(entry.getKey());
			// Missing fields and null values are left as they are, so convert never sees null.
			if (data != null && data.getData() != null) {
				data.changeData(convert(row, entry.getKey(), entry.getValue(), data.getData()));
			}
		}
	}

	/**
	 * 基础资料的名称，实体或数据不存在时为null
	 */
	static String nameOf(String entityNumber, Object id) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		// The entity must define a property called "name".
		if (type == null || !type.getProperties().containsKey("name")) {
			return null;
		}
		// Loads by primary key equality from the cache and reads "name" from the first object
		// returned.
		Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache(entityNumber, "name",
				new QFilter[]{new QFilter(type.getPrimaryKey(), "=", id)});
		return objects.isEmpty() ? null : (String) objects.values().iterator().next().get("name");
	}
}
