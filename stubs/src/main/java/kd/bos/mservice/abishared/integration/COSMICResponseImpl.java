// Stand-in for the shared module's response strategy, registered with CustomStrategyRegistrar at start.
package kd.bos.mservice.abishared.integration;

import com.kingdee.abi.common.strategy.biz.IResponseStrategy;

public class COSMICResponseImpl implements IResponseStrategy {

    @Override
    public String getId() {
        return IResponseStrategy.class.getName();
    }
}
