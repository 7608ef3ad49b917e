// Stand-in for the BI engine's resource DAO.
package com.kingdee.abi.resource.dao;

import java.sql.SQLException;
import java.util.List;

import com.kingdee.abi.resource.model.ResourcePO;

public interface IResourceDao {

    ResourcePO getById(String id) throws SQLException;

    List<ResourcePO> listByIds(List<String> ids) throws SQLException;
}
