// Stand-in for the BI engine's resource directory DAO: reads table t_abi_resource_directory.
package com.kingdee.abi.resource.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.resource.dao.IResourceDirectoryDao;
import com.kingdee.abi.resource.model.ResourceDirectoryVO;

public class ResourceDirectoryDaoImpl implements IResourceDirectoryDao {

    private static final String SELECT = "SELECT fid, fsubjectid FROM t_abi_resource_directory WHERE fid ";

    private final IDBExecutor dbExecutor;

    public ResourceDirectoryDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public ResourceDirectoryVO findById(String id) throws SQLException {
        List<ResourceDirectoryVO> directories = listByIds(Collections.singletonList(id));
        return directories.isEmpty() ? null : directories.get(0);
    }

    @Override
    public List<ResourceDirectoryVO> listByIds(List<String> ids) throws SQLException {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        String sql = SELECT + "IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        return dbExecutor.query(sql, ids.toArray(), ResourceDirectoryDaoImpl::read);
    }

    private static List<ResourceDirectoryVO> read(ResultSet rs) throws SQLException {
        List<ResourceDirectoryVO> directories = new ArrayList<>();
        while (rs.next()) {
            ResourceDirectoryVO directory = new ResourceDirectoryVO();
            directory.setId(rs.getString("fid"));
            directory.setSubjectId(rs.getString("fsubjectid"));
            directories.add(directory);
        }
        return directories;
    }
}
