// Stand-in for the BI engine's resource DAO: reads table t_abi_resource.
package com.kingdee.abi.resource.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.resource.dao.IResourceDao;
import com.kingdee.abi.resource.model.ResourcePO;

public class ResourceDaoImpl implements IResourceDao {

    private static final String SELECT = "SELECT fid, fsubjectid, fname, ftype FROM t_abi_resource WHERE fid ";

    private final IDBExecutor dbExecutor;

    public ResourceDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public ResourcePO getById(String id) throws SQLException {
        List<ResourcePO> resources = listByIds(Collections.singletonList(id));
        return resources.isEmpty() ? null : resources.get(0);
    }

    @Override
    public List<ResourcePO> listByIds(List<String> ids) throws SQLException {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        String sql = SELECT + "IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        return dbExecutor.query(sql, ids.toArray(), ResourceDaoImpl::read);
    }

    private static List<ResourcePO> read(ResultSet rs) throws SQLException {
        List<ResourcePO> resources = new ArrayList<>();
        while (rs.next()) {
            ResourcePO resource = new ResourcePO();
            resource.setId(rs.getString("fid"));
            resource.setSubjectId(rs.getString("fsubjectid"));
            resource.setName(rs.getString("fname"));
            resource.setType(rs.getString("ftype"));
            resources.add(resource);
        }
        return resources;
    }
}
