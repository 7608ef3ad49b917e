// Stand-in for the BI engine's SubjectPermissionCheckDomain: a user may use a subject that he
// created, one in a space he is a member of, or one authorised to him or one of his roles.
package com.kingdee.abi.ai.harness.domain;

import java.sql.SQLException;

import com.kingdee.abi.common.dao.IDBExecutor;

public class SubjectPermissionCheckDomain {

    private static final String SQL = "select count(*) from t_abi_subject s where s.fid = ? and (s.fcreatorid = ?"
            + " or exists (select 1 from t_abi_space_member m where m.fspaceid = s.fspaceid and m.fuserid = ?)"
            + " or exists (select 1 from t_abi_ai_subject_auth a where a.fsubjectid = s.fid and ((a.ftype = 'user' and a.fauthid = ?)"
            + " or (a.ftype = 'role' and a.fauthid in (select r.froleid from t_user_role r where cast(r.fuserid as varchar) = ?)))))";

    private final IDBExecutor dbExecutor;

    public SubjectPermissionCheckDomain(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /** True for no subject at all; false for an unknown subject or one the user may not use. */
    public boolean hasPermission(String userId, String subjectId) {
        if (subjectId == null || subjectId.trim().isEmpty()) {
            return true;
        }
        try {
            return dbExecutor.query(SQL, new Object[]{subjectId, userId, userId, userId, userId},
                    rs -> rs.next() && rs.getInt(1) > 0);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
