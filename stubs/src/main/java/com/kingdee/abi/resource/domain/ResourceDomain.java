// Stand-in for the BI engine's resource domain: the resources of table t_abi_resource.
package com.kingdee.abi.resource.domain;

import java.sql.SQLException;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.resource.dao.impl.ResourceDaoImpl;
import com.kingdee.abi.resource.exception.ResourceNotExistException;
import com.kingdee.abi.resource.model.ResourcePO;

public class ResourceDomain {

    private final UserContext userContext;
    private final IDBExecutor dbExecutor;

    public ResourceDomain(UserContext userContext, IDBExecutor dbExecutor) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
    }

    /** The resource; an unknown id throws ResourceNotExistException. */
    public ResourcePO getById(String id) throws ResourceNotExistException, SQLException {
        ResourcePO resource = new ResourceDaoImpl(dbExecutor).getById(id);
        if (resource == null) {
            throw new ResourceNotExistException(id);
        }
        return resource;
    }
}
