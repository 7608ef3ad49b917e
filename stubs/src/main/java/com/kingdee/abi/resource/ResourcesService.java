// Stand-in for the BI engine's resources service: whether the current user may use a resource, that
// is, may use the subject the resource belongs to.
package com.kingdee.abi.resource;

import com.kingdee.abi.ai.harness.domain.SubjectPermissionCheckDomain;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.resource.domain.ResourceDomain;
import com.kingdee.abi.response.ResponseSuccessWrap;
import com.kingdee.abi.response.ResponseUtil;

public class ResourcesService {

    private UserContext userContext;
    private IDBExecutor dbExecutor;

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public byte[] checkResourcePermission(String resourceId) {
        try {
            String subjectId = new ResourceDomain(userContext, dbExecutor).getById(resourceId).getSubjectId();
            return ResponseUtil.output(new ResponseSuccessWrap(
                    new SubjectPermissionCheckDomain(dbExecutor).hasPermission(userContext.getUserId(), subjectId)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
