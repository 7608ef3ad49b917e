/*
 * Image-content strategy that implements only getId, returning the interface's class name; all
 * other behaviour comes from the interface.
 */
package kd.bos.mservice.abi.integration.bizstrategy.impl;

import com.kingdee.abi.common.strategy.biz.IGetImgContentStrategy;

/**
 * 平台侧的图片内容获取策略，启动时注册到引擎。
 */
public class GetImgContentStrategyImpl implements IGetImgContentStrategy {

    @Override
    public String getId() {
        return IGetImgContentStrategy.class.getName();
    }
}
