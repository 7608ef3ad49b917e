// Stand-in for the BI engine's strategy interface for image content, filled by the host.
package com.kingdee.abi.common.strategy.biz;

import com.kingdee.abi.common.strategy.ICustomStrategy;

public interface IGetImgContentStrategy extends ICustomStrategy {
}
