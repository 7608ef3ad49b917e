// Stand-in for the shared module's IntegratedUserContext: a UserContext filled from the host's
// current RequestContext.
package kd.bos.mservice.abishared.common.context;

import com.kingdee.abi.common.context.UserContext;

import kd.bos.context.RequestContext;

public class IntegratedUserContext extends UserContext {

    public IntegratedUserContext() {
        setUserId(String.valueOf(RequestContext.get().getCurrUserId()));
    }
}
