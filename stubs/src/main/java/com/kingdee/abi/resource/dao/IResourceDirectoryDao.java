// Stand-in for the BI engine's resource directory DAO.
package com.kingdee.abi.resource.dao;

import java.sql.SQLException;
import java.util.List;

import com.kingdee.abi.resource.model.ResourceDirectoryVO;

public interface IResourceDirectoryDao {

    ResourceDirectoryVO findById(String id) throws SQLException;

    List<ResourceDirectoryVO> listByIds(List<String> ids) throws SQLException;
}
