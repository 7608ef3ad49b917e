package kd.bos.mservice.abi.space;

import com.kingdee.abi.common.initialize.IDataInitializer;

/**
 * 协作空间的数据初始化器，启动时注册到引擎的 DataInitializeManager。
 */
public class QingCollaborationDataInitializer implements IDataInitializer {
}
