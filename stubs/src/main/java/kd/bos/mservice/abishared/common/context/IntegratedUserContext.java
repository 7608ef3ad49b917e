// Stand-in for the shared module's IntegratedUserContext: a UserContext filled from the host's
// current RequestContext.
package kd.bos.mservice.abishared.common.context;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.systemvar.SystemVarType;

import kd.bos.context.RequestContext;

public class IntegratedUserContext extends UserContext {

    public IntegratedUserContext() {
        RequestContext rc = RequestContext.get();
        setUserId(String.valueOf(rc.getCurrUserId()));
        setSystemVarValue(SystemVarType.ORG_ID, rc.getOrgId() == 0L ? null : String.valueOf(rc.getOrgId()));
    }
}
