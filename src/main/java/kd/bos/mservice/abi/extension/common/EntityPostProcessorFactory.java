/*
 * Registers the entity extract data processor at startup and checks whether an entity has its own
 * post processor. Both work on the same two extension names through an ExtensionLoader for
 * IQingTableRowDataProcessor.
 */
package kd.bos.mservice.abi.extension.common;

import com.kingdee.abi.api.customtable.interfaces.IQingTableRowDataProcessor;
import com.kingdee.abi.common.extension.manager.ExtensionConfig;
import com.kingdee.abi.common.extension.manager.ExtensionLoader;

import kd.bos.mservice.abi.extension.impl.dataprocess.EntityExtractDataProcessor;

/**
 * 业务实体取数后处理器注册
 */
public class EntityPostProcessorFactory {

	private static final String[] EXTENSION_NAMES = {"QING_ENTITY_DATA_EXTRACT", "QING_ENTITY_DATA_PREVIEW"};

	private static ExtensionLoader<IQingTableRowDataProcessor> loader() {
		return ExtensionLoader.getExtensionLoader(new ExtensionConfig(IQingTableRowDataProcessor.class));
	}

	/**
	 * 启动时注册：所有业务实体的抽取与预览都经过EntityExtractDataProcessor
	 */
	public static void init() {
		// Each name is registered with a key of that name alone, so the processor is bound to all
		// entities.
		for (String name : EXTENSION_NAMES) {
			loader().register(new String[]{name}, EntityExtractDataProcessor.class);
		}
	}

	/**
	 * 是否有专为该实体(或其分录)注册的后处理器
	 */
	public static boolean existProcessorForEntity(String appId, String entityNumber, String entryEntityName) {
		// Tries keys [name, entityNumber] and [name, entityNumber, entryEntityName] for each name,
		// and returns true on the first hit.
		for (String name : EXTENSION_NAMES) {
			if (loader().hasExtension(new String[]{name, entityNumber})
					|| loader().hasExtension(new String[]{name, entityNumber, entryEntityName})) {
				return true;
			}
		}
		return false;
	}
}
