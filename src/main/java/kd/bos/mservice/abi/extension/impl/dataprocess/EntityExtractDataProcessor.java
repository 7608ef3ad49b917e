/*
 * Runs a fixed chain of six row data processors as one, forwarding parameter preparation, row
 * processing and Parquet transformation to each in list order. Callers must call prepareParamDatas
 * before processRow, because members such as the flex field delegate set up their state there.
 */
package kd.bos.mservice.abi.extension.impl.dataprocess;

import com.kingdee.abi.api.customtable.interfaces.IQingTableRowDataProcessor;
import com.kingdee.abi.api.customtable.interfaces.QingTableRowDataProcessorAdapter;
import com.kingdee.abi.api.customtable.model.TableRowObject;
import com.kingdee.abi.data.domain.unionsource.IParquetTransformer;
import com.kingdee.abi.engine.IDataTableEngine;
import com.kingdee.abi.engine.TableInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntityExtractDataProcessor extends QingTableRowDataProcessorAdapter implements IParquetTransformer {

	private List<IQingTableRowDataProcessor> processorList = new ArrayList<>();
	
	/**
	 * Every row passes through the processors in this order on the same row object, so a later
	 * processor sees any changes an earlier one made.
	 */
	public EntityExtractDataProcessor() {
		processorList.add(new BizEntityNameFieldDataProcessor());
		processorList.add(new EntityEnumFieldDataProcessor());
		processorList.add(new FlexFieldDataProcessorDelegate());
		processorList.add(new ItemClassFieldDataProcessor());
		processorList.add(new AdminDivisionFieldDataProcessor());
		processorList.add(new MulComboFieldDataProcessor());
	}

	@Override
	public void prepareParamDatas(Map<String, Object> params) {
		for(IQingTableRowDataProcessor p : processorList) {
			p.prepareParamDatas(params);
		}
	}

	@Override
	public void processRow(TableRowObject row) {
		for(IQingTableRowDataProcessor p : processorList) {
			p.processRow(row);
		}
	}

	@Override
	public void transform(TableInfo tableInfo, IDataTableEngine tableEngine) {
		// Only members that implement IParquetTransformer take part in the transform; the rest are
		// skipped without notice.
		for(IQingTableRowDataProcessor p : processorList) {
			if (p instanceof IParquetTransformer) {
				IParquetTransformer pt = (IParquetTransformer) p;
				pt.transform(tableInfo, tableEngine);
			}
		}
		
	}

}
