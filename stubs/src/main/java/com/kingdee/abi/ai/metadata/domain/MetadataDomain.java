// Stand-in for the BI engine's MetadataDomain: a subject's metadata, read from table t_abi_subject.
package com.kingdee.abi.ai.metadata.domain;

import java.sql.SQLException;

import com.kingdee.abi.api.openapi.ai.response.metadata.SubjectSchemaOverviewResponse;
import com.kingdee.abi.common.dao.IDBExecutor;

public class MetadataDomain {

    private final IDBExecutor dbExecutor;

    public MetadataDomain(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /** The subject's name and description; null for an unknown subject. */
    public SubjectSchemaOverviewResponse getSubjectSchemaOverview(String subjectId) throws SQLException {
        return dbExecutor.query("select fname, fdescription from t_abi_subject where fid = ?", new Object[]{subjectId}, rs -> {
            if (!rs.next()) {
                return null;
            }
            SubjectSchemaOverviewResponse response = new SubjectSchemaOverviewResponse();
            response.setSubjectId(subjectId);
            response.setSubjectName(rs.getString(1));
            response.setSubjectDescription(rs.getString(2));
            return response;
        });
    }
}
