/*
 * Replaces the entity numbers held in business-entity fields with the entity's localized display
 * name. The fields are picked by the BizEntityNameProp property class.
 */
package kd.bos.mservice.abi.extension.impl.dataprocess;

import java.util.Map;

import com.kingdee.abi.api.customtable.model.TableRowObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BizEntityNameProp;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.mservice.abi.data.util.QingServiceHelper;

/**
 * 业务对象字段：实体编码转为实体名称
 */
public class BizEntityNameFieldDataProcessor extends AbstractFieldKindDataProcessor {

	@Override
	protected Map<String, AnalysisField> kindFields(String entityNumber) {
		return QingServiceHelper.getFieldMapByClass(entityNumber, BizEntityNameProp.class);
	}

	@Override
	protected Object convert(TableRowObject row, String associateName, AnalysisField field, Object value) {
		// The value is turned into text first, so a number stored in any type can still be looked
		// up in the metadata cache.
		MainEntityType type = EntityMetadataCache.getDataEntityType(String.valueOf(value));
		// When no entity type is found, the number passes through unchanged instead of becoming
		// null.
		return type == null ? value : type.getDisplayName().getLocaleValue();
	}
}
