/*
 * Chooses a flex field row processor from the scene in the parameters and forwards row processing
 * and Parquet transformation to it. prepareParamDatas must run before processRow or transform
 * because it creates the delegate, and each later call replaces it with a new instance.
 */
package kd.bos.mservice.abi.extension.impl.dataprocess;

import com.kingdee.abi.api.customtable.interfaces.IQingTableRowDataProcessor;
import com.kingdee.abi.api.customtable.interfaces.QingTableRowDataProcessorAdapter;
import com.kingdee.abi.api.customtable.model.Scene;
import com.kingdee.abi.api.customtable.model.TableRowObject;
import com.kingdee.abi.data.domain.unionsource.IParquetTransformer;
import com.kingdee.abi.engine.IDataTableEngine;
import com.kingdee.abi.engine.TableInfo;

import kd.bos.mservice.abi.extension.common.ProcessorParamName;

import java.util.Map;

public class FlexFieldDataProcessorDelegate extends QingTableRowDataProcessorAdapter
		implements IParquetTransformer{
	
	private IQingTableRowDataProcessor rowDataProcessor;
	
	@Override
	public void prepareParamDatas(Map<String, Object> params) {
		// The scene is read from the map under the Scene key; SUBJECT selects
		// SubjectFlexFieldDataProcessor and EMBBEDED selects EmbeddedFlexFieldDataProcessor.
		Scene processScene = (Scene)params.get(ProcessorParamName.PROCESS_SCENE);
		switch(processScene) {
		case SUBJECT:
			rowDataProcessor = new SubjectFlexFieldDataProcessor(); 
			break;
			
		case EMBBEDED:
			rowDataProcessor = new EmbeddedFlexFieldDataProcessor();
			break;
			
		// Any other scene keeps whatever delegate an earlier call set.
		default:
			break;
			
		}
		
		// The newly chosen delegate gets the same parameter map that this method received.
		rowDataProcessor.prepareParamDatas(params);
	}

	@Override
	public void processRow(TableRowObject row) {
		rowDataProcessor.processRow(row);
	}

	@Override
	public void transform(TableInfo tableInfo, IDataTableEngine tableEngine) {
		// Only a delegate that implements IParquetTransformer is asked to transform; otherwise
		// nothing happens.
		if (rowDataProcessor instanceof IParquetTransformer) {
			IParquetTransformer pt = (IParquetTransformer) rowDataProcessor;
			pt.transform(tableInfo, tableEngine);
		}
	}
	
}
