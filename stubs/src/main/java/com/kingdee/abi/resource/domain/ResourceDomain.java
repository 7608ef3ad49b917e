// Stand-in for the BI engine's resource domain: the resources of table t_abi_resource.
package com.kingdee.abi.resource.domain;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.resource.model.ResourceVO;
import com.kingdee.abi.resource.dao.impl.ResourceDaoImpl;
import com.kingdee.abi.resource.exception.ResourceNotExistException;
import com.kingdee.abi.resource.model.ResourcePO;

public class ResourceDomain {

    private final UserContext userContext;
    private final IDBExecutor dbExecutor;
    private ITransactionManagement tx;

    public ResourceDomain(UserContext userContext, IDBExecutor dbExecutor) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    /** The resources of a subject, by name. */
    public List<ResourceVO> listBySubjectId(String subjectId) throws SQLException {
        return dbExecutor.query("SELECT fid, fname, ftype FROM t_abi_resource WHERE fsubjectid = ? ORDER BY fname",
                new Object[]{subjectId}, rs -> {
                    List<ResourceVO> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new ResourceVO(rs.getString(1), rs.getString(2), rs.getString(3), subjectId));
                    }
                    return list;
                });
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
