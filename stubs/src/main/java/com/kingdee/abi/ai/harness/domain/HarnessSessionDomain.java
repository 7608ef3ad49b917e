// Stand-in for the BI engine's HarnessSessionDomain: the current user's harness chat sessions, whose
// messages the in-process OpenCode server keeps.
package com.kingdee.abi.ai.harness.domain;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.kingdee.abi.ai.harness.oc.OpenCodeClientFactory;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.filesystem.manager.FileFactory;
import com.kingdee.abi.filesystem.manager.api.IFile;
import com.kingdee.abi.filesystem.manager.api.IFileWriter;
import com.kingdee.abi.filesystem.manager.model.TempFileType;
import com.kingdee.abi.util.JsonUtil;

public class HarnessSessionDomain {

    private IDBExecutor dbExecutor;
    private ITransactionManagement tx;

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void setTransactionManagement(ITransactionManagement tx) {
        this.tx = tx;
    }

    /** Writes the session (its info and messages) to a temporary export file; answers the file name. */
    public String exportSession(String sessionId) {
        java.util.Map<String, Object> export = new java.util.LinkedHashMap<>();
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
