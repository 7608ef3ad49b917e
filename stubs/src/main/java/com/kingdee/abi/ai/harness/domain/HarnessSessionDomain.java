// Stand-in for the BI engine's harness chat sessions: each session row (t_abi_harness_session)
// belongs to the user who opened it.
package com.kingdee.abi.ai.harness.domain;

import java.sql.SQLException;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;

public class HarnessSessionDomain {

    private IDBExecutor db;

    public void setDBExecutor(IDBExecutor db) {
        this.db = db;
    }

    /** Whether the session exists and belongs to the current user. */
    public boolean existsUserSession(String sessionId) {
        UserContext user = UserContext.getCurrent();
        try {
            return db.query("SELECT 1 FROM t_abi_harness_session WHERE fid = ? AND fuserid = ?",
                    new Object[]{sessionId, user == null ? null : user.getUserId()}, rs -> rs.next());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
