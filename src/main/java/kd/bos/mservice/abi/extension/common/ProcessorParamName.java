/*
 * Key names for the parameter map given to row data processors' prepareParamDatas; the
 * PROCESS_SCENE entry holds a Scene value that FlexFieldDataProcessorDelegate switches on.
 */
package kd.bos.mservice.abi.extension.common;

public interface ProcessorParamName {
	
	String RUNTIME_ENTITY = "runtimeEntity";
	
	/**
	 * 弹力域
	 */
	String FLEX_FIELDS = "flexFields";
	
	/**
	 * 核算项
	 */
	String ITEM_CLASS_FIELDS = "itemClassFields";
	
	String ENTITY_NUMBER = "entityNumber";
	
	String APPID = "appId";
	
	String PAGEID = "pageId";
	
	String PROCESS_SCENE = "Scene";
	
	String QING_META="qingMeta";
	
	String META_INFO="metaInfo";
	
	/**
	 * 是否为抽取模式
	 */
	String IS_EXTRACT_MODE="isExtractMode";
}
