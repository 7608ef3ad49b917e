// Stand-in for the shared module's collaboration-space strategy, registered with CustomStrategyRegistrar at start.
package kd.bos.mservice.abishared.integration.bizstrategyimpl;

import com.kingdee.abi.common.strategy.biz.ICollaborationStrategy;

public class CollaborationStrategyImpl implements ICollaborationStrategy {

    @Override
    public String getId() {
        return ICollaborationStrategy.class.getName();
    }
}
