// Stand-in for the BI engine's harness chat sessions: each session row (t_abi_harness_session)
// belongs to the user who opened it; its messages are kept by the in-process OpenCode server.
package com.kingdee.abi.ai.harness.domain;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.kingdee.abi.ai.harness.oc.OpenCodeClientFactory;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.filesystem.manager.FileFactory;
import com.kingdee.abi.filesystem.manager.api.IFile;
import com.kingdee.abi.filesystem.manager.api.IFileWriter;
import com.kingdee.abi.filesystem.manager.model.TempFileType;
import com.kingdee.abi.util.JsonUtil;

public class HarnessSessionDomain {

    private IDBExecutor db;
    private ITransactionManagement tx;

    public void setDBExecutor(IDBExecutor db) {
        this.db = db;
    }

    public void setTransactionManagement(ITransactionManagement tx) {
        this.tx = tx;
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

    /** Writes the session (its info and messages) to a temporary export file; answers the file name. */
    public String exportSession(String sessionId) {
        Map<String, Object> export = new LinkedHashMap<>();
        export.put("info", OpenCodeClientFactory.getClient().session().get(sessionId));
        export.put("messages", OpenCodeClientFactory.getClient().session().messages(sessionId));
        try {
            IFile file = FileFactory.newTempFile(TempFileType.EXPORT);
            IFileWriter writer = file.createWriter();
            writer.getOutputStream().write(JsonUtil.encodeToString(export).getBytes(StandardCharsets.UTF_8));
            writer.close(null);
            return file.getName();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
