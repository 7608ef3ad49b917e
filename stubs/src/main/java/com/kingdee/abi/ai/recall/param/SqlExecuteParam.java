// Stand-in for the BI engine's direct-SQL parameters.
package com.kingdee.abi.ai.recall.param;

public class SqlExecuteParam {

    public final String subjectId;
    public final String sql;
    public final String spaceId;
    /** The values of the statement's parameters, if it has any. */
    public Object[] params;

    public SqlExecuteParam(String subjectId, String sql, String spaceId) {
        this.subjectId = subjectId;
        this.sql = sql;
        this.spaceId = spaceId;
    }
}
