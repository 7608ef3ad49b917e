// Stand-in for the BI engine's subject DAO: reads table t_abi_subject.
package com.kingdee.abi.subject.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.subject.dao.ISubjectDao;
import com.kingdee.abi.subject.model.SubjectPO;

public class SubjectDaoImpl implements ISubjectDao {

    private static final String SELECT = "SELECT fid, fspaceid FROM t_abi_subject WHERE fid ";

    private final IDBExecutor dbExecutor;

    public SubjectDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public SubjectPO getById(String id) throws SQLException {
        List<SubjectPO> subjects = listByIds(Collections.singletonList(id));
        return subjects.isEmpty() ? null : subjects.get(0);
    }

    @Override
    public List<SubjectPO> listByIds(List<String> ids) throws SQLException {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        String sql = SELECT + "IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        return dbExecutor.query(sql, ids.toArray(), SubjectDaoImpl::read);
    }

    private static List<SubjectPO> read(ResultSet rs) throws SQLException {
        List<SubjectPO> subjects = new ArrayList<>();
        while (rs.next()) {
            SubjectPO subject = new SubjectPO();
            subject.setId(rs.getString("fid"));
            subject.setSpaceId(rs.getString("fspaceid"));
            subjects.add(subject);
        }
        return subjects;
    }
}
