/*
 * Converts administrative-division ids in rows into division names. It gives the base processor
 * the fields of this kind and a conversion for each value.
 */
package kd.bos.mservice.abi.extension.impl.dataprocess;

import java.util.Map;

import com.kingdee.abi.api.customtable.model.TableRowObject;

import kd.bos.entity.qing.AnalysisField;
import kd.bos.mservice.abi.data.util.QingServiceHelper;

/**
 * 行政区划字段：区划id转为区划名称
 */
public class AdminDivisionFieldDataProcessor extends AbstractFieldKindDataProcessor {

	@Override
	protected Map<String, AnalysisField> kindFields(String entityNumber) {
		return QingServiceHelper.getAdminDivisionFields(entityNumber);
	}

	@Override
	protected Object convert(TableRowObject row, String associateName, AnalysisField field, Object value) {
		// nameOf is inherited and looks the value up in bd_admindivision. When it returns null,
		// the original id is kept, so an unknown id is never blanked.
		String name = nameOf("bd_admindivision", value);
		return name == null ? value : name;
	}
}
