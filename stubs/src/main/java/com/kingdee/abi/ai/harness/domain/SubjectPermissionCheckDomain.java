// Stand-in for the BI engine's subject permission check: a user may use a subject listed for them
// in t_abi_subject_user.
package com.kingdee.abi.ai.harness.domain;

import java.sql.SQLException;

import com.kingdee.abi.common.dao.IDBExecutor;

public class SubjectPermissionCheckDomain {

    private final IDBExecutor db;

    public SubjectPermissionCheckDomain(IDBExecutor db) {
        this.db = db;
    }

    public boolean hasPermission(String userId, String subjectId) {
        try {
            return db.query("SELECT 1 FROM t_abi_subject_user WHERE fsubjectid = ? AND fuserid = ?",
                    new Object[]{subjectId, userId}, rs -> rs.next());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
