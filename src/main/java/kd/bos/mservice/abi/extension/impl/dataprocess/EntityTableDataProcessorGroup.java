/*
 * Bundles a caller-supplied list of row data processors and passes parameter preparation, row
 * processing and disposal to each of them in list order. The group keeps the caller's list rather
 * than a copy, and getProcessorList returns that same list.
 */
package kd.bos.mservice.abi.extension.impl.dataprocess;

import com.kingdee.abi.api.customtable.interfaces.IQingTableRowDataProcessor;
import com.kingdee.abi.api.customtable.interfaces.QingTableRowDataProcessorAdapter;
import com.kingdee.abi.api.customtable.model.TableRowObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntityTableDataProcessorGroup extends QingTableRowDataProcessorAdapter {
	
	private List<IQingTableRowDataProcessor> processorList = new ArrayList<>();
	
	public EntityTableDataProcessorGroup(List<IQingTableRowDataProcessor> processorList) {
		// This replaces the empty list from the field initializer, so later edits to the passed
		// list show up in every loop.
		this.processorList = processorList;
	}

	public List<IQingTableRowDataProcessor> getProcessorList() {
		return processorList;
	}

	@Override
	public void prepareParamDatas(Map<String, Object> params) {
		for(IQingTableRowDataProcessor p : processorList) 
			p.prepareParamDatas(params);
	}

	@Override
	public void processRow(TableRowObject row) {
		for(IQingTableRowDataProcessor p : processorList) 
			p.processRow(row);
	}

	@Override
	public void dispose() {
		for(IQingTableRowDataProcessor p : processorList) 
			p.dispose();
	}
	
}
