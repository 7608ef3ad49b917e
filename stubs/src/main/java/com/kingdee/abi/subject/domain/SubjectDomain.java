// Stand-in for the BI engine's subject domain: subjects of table t_abi_subject; the accessible ones
// are those in the spaces (t_abi_space) the user created or is a member of (t_abi_space_member).
package com.kingdee.abi.subject.domain;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.subject.dao.impl.SubjectDaoImpl;
import com.kingdee.abi.subject.exception.SubjectNotExistException;
import com.kingdee.abi.subject.model.SpaceSubjectVO;
import com.kingdee.abi.subject.model.SubjectPO;
import com.kingdee.abi.subject.model.SubjectVO;

public class SubjectDomain {

    private static final String SELECT = "SELECT s.fid, s.fname, s.fdescription, s.fmodifydate, s.fcreatorid, s.fspaceid FROM t_abi_subject s ";

    private final UserContext userContext;
    private final IDBExecutor dbExecutor;

    public SubjectDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
    }

    public List<SpaceSubjectVO> listAccessibleSubjects() throws SQLException {
        String userId = userContext.getUserId();
        List<SubjectVO> subjects = dbExecutor.query(SELECT + "JOIN t_abi_space sp ON sp.fid = s.fspaceid WHERE sp.fcreatorid = ?"
                + " OR EXISTS (SELECT 1 FROM t_abi_space_member m WHERE m.fspaceid = sp.fid AND m.fuserid = ?) ORDER BY s.fid",
                new Object[]{userId, userId}, SubjectDomain::read);
        Map<String, SpaceSubjectVO> spaces = new LinkedHashMap<>();
        for (SubjectVO subject : subjects) {
            spaces.computeIfAbsent(subject.getSpaceId(), SpaceSubjectVO::new).getSubjects().add(subject);
        }
        return new ArrayList<>(spaces.values());
    }

    public List<SubjectVO> listSubjectsByIds(List<String> ids) throws SQLException {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        return dbExecutor.query(SELECT + "WHERE s.fid IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")",
                ids.toArray(), SubjectDomain::read);
    }

    public void checkSubjectExist(String subjectId) throws SQLException, SubjectNotExistException {
        getById(subjectId);
    }

    public SubjectPO getById(String subjectId) throws SQLException, SubjectNotExistException {
        SubjectPO subject = new SubjectDaoImpl(dbExecutor).getById(subjectId);
        if (subject == null) {
            throw new SubjectNotExistException(subjectId);
        }
        return subject;
    }

    private static List<SubjectVO> read(ResultSet rs) throws SQLException {
        List<SubjectVO> list = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        while (rs.next()) {
            SubjectVO subject = new SubjectVO();
            subject.setId(rs.getString(1));
            subject.setName(rs.getString(2));
            subject.setDescription(rs.getString(3));
            subject.setModifyDate(rs.getTimestamp(4) == null ? null : format.format(rs.getTimestamp(4)));
            subject.setCreatorId(rs.getString(5));
            subject.setSpaceId(rs.getString(6));
            list.add(subject);
        }
        return list;
    }
}
