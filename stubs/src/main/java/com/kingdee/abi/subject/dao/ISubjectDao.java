// Stand-in for the BI engine's subject DAO.
package com.kingdee.abi.subject.dao;

import java.sql.SQLException;
import java.util.List;

import com.kingdee.abi.subject.model.SubjectPO;

public interface ISubjectDao {

    SubjectPO getById(String id) throws SQLException;

    List<SubjectPO> listByIds(List<String> ids) throws SQLException;
}
