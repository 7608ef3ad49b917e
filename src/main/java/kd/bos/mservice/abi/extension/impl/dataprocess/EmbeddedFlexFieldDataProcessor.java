/*
 * Expands the raw JSON of each flex field in a row into inner field values on that field's complex
 * data. prepareParamDatas must run before processRow: it collects the runtime entity's flex fields
 * into the list, and processRow walks that list for every row. A value that fails to convert is
 * only logged, so the row keeps its raw value and the remaining flex fields are still expanded.
 */
package kd.bos.mservice.abi.extension.impl.dataprocess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.kingdee.abi.api.customtable.interfaces.QingTableRowDataProcessorAdapter;
import com.kingdee.abi.api.customtable.model.ComplexFieldData;
import com.kingdee.abi.api.customtable.model.TableRowObject;
import com.kingdee.abi.data.model.runtime.RuntimeEntity;
import com.kingdee.abi.data.model.runtime.flexfield.IRuntimeFlexField;
import com.kingdee.abi.util.LogUtil;
import com.kingdee.abi.util.StringUtils;

import kd.bos.entity.qing.FlexFieldDetail;
import kd.bos.mservice.abi.data.flexfield.ErpRuntimeFlexField;
import kd.bos.mservice.abi.data.util.QingServiceHelper;
import kd.bos.mservice.abi.extension.common.ProcessorParamName;

/**
 * 嵌入场景的弹性域处理：弹性域JSON的全部子值展开为内部字段
 */
public class EmbeddedFlexFieldDataProcessor extends QingTableRowDataProcessorAdapter {

	/**
	 * Filled only by prepareParamDatas. Until that has run, processRow finds no fields and leaves
	 * rows untouched.
	 */
	private final List<ErpRuntimeFlexField> flexFields = new ArrayList<>();

	@Override
	public void prepareParamDatas(Map<String, Object> params) {
		// The runtime entity must be present in params. Each of its flex fields is cast to
		// ErpRuntimeFlexField, so another implementation fails here with a ClassCastException.
		RuntimeEntity runtimeEntity = (RuntimeEntity) params.get(ProcessorParamName.RUNTIME_ENTITY);
		for (IRuntimeFlexField flexField : runtimeEntity.getFlexFieldMap().values()) {
			flexFields.add((ErpRuntimeFlexField) flexField);
		}
	}

	@Override
	public void processRow(TableRowObject row) {
		for (ErpRuntimeFlexField flexField : flexFields) {
			ComplexFieldData data = row.getFieldData(flexField.getFlexField().getKey(), ComplexFieldData.class);
			// A row without this field, or with a blank raw value, has nothing to expand.
			if (data == null || StringUtils.isBlank(data.getRawValue())) {
				continue;
			}
			try {
				FlexFieldDetail detail = QingServiceHelper.convertToFlexDetail(flexField.getFlexField(), data.getRawValue(),
						flexField.getInvalidBaseFlex(), false);
				// Each inner property value of the converted detail is stored on the same complex
				// data under its inner key.
				for (Map.Entry<String, Object> value : detail.getInnerFlexPropDatas().entrySet()) {
					data.setInnerFieldData(value.getKey(), value.getValue());
				}
			} catch (IOException | RuntimeException e) {
				LogUtil.warn("embedded flex field value error:" + e.getMessage());
			}
		}
	}
}
