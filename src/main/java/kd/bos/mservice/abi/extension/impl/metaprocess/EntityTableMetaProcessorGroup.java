/*
 * Presents several table-metadata processors as one. processTableMeta and dispose are each
 * forwarded to every processor in list order.
 */
package kd.bos.mservice.abi.extension.impl.metaprocess;

import java.util.List;

import com.kingdee.abi.api.customtable.interfaces.IQingTableMetaProcessor;
import com.kingdee.abi.api.customtable.model.TableMetaObject;

/**
 * 表元数据处理器组：按顺序转发给每个处理器
 */
public class EntityTableMetaProcessorGroup implements IQingTableMetaProcessor {

	/**
	 * The caller's list is stored without copying, so later changes to that list are seen here.
	 */
	private final List<IQingTableMetaProcessor> processorList;

	public EntityTableMetaProcessorGroup(List<IQingTableMetaProcessor> processorList) {
		this.processorList = processorList;
	}

	@Override
	public void processTableMeta(TableMetaObject tableMetaObject) {
		for (IQingTableMetaProcessor p : processorList)
			p.processTableMeta(tableMetaObject);
	}

	@Override
	public void dispose() {
		// An exception from one processor ends the loop, and the processors after it are not
		// disposed.
		for (IQingTableMetaProcessor p : processorList)
			p.dispose();
	}
}
