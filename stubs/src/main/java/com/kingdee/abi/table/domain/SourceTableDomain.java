// Stand-in for the BI engine's source table domain: the data fetch of the source tables in table
// t_abi_source_table; the lite model of a table (its source and entities) in t_abi_source_table_model,
// the entities as a JSON array of {name, alias, associateName, parentName}.
package com.kingdee.abi.table.domain;

import java.sql.SQLException;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;
import com.kingdee.abi.resource.exception.ResourceNotExistException;
import com.kingdee.abi.schedule.model.TriggerTypeEnum;

public class SourceTableDomain {

    public static final String FETCH_COMPLETED = "COMPLETED";

    private final IDBExecutor dbExecutor;
    private final ITransactionManagement tx;
    private final UserContext userContext;

    public SourceTableDomain(IDBExecutor dbExecutor, ITransactionManagement tx, UserContext userContext) {
        this.dbExecutor = dbExecutor;
        this.tx = tx;
        this.userContext = userContext;
    }

    /** Whether the table's data has been fetched; false for an unknown table. */
    public boolean isDataFetchCompleted(String tableId) throws SQLException {
        return dbExecutor.query("SELECT ffetchstate FROM t_abi_source_table WHERE fid = ?", new Object[]{tableId},
                rs -> rs.next() && FETCH_COMPLETED.equals(rs.getString(1)));
    }

    /** Fetches the data of the subject's table, recording the run and its trigger. */
    public void extractData(String subjectId, String tableId, boolean fullExtract, String executeId, String spaceId,
            TriggerTypeEnum triggerType) throws ResourceNotExistException, SQLException {
        int rows = dbExecutor.execute("UPDATE t_abi_source_table SET ffetchstate = ?, fexecuteid = ?, ftriggertype = ?"
                + " WHERE fid = ? AND fsubjectid = ?", new Object[]{FETCH_COMPLETED, executeId, triggerType.name(), tableId, subjectId});
        if (rows == 0) {
            throw new ResourceNotExistException(tableId);
        }
    }

    public com.kingdee.abi.data.model.designtime.SourceTableBox loadSourceTableModelLite(String tableId) throws Exception {
        return dbExecutor.query("SELECT fsourcekey, fsourcename, fentities FROM t_abi_source_table_model WHERE fid = ?",
                new Object[]{tableId}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    com.kingdee.abi.data.model.designtime.SourceTableBox box = new com.kingdee.abi.data.model.designtime.SourceTableBox();
                    box.setTableId(tableId);
                    try {
                        box.setSource(com.kingdee.abi.data.util.SourceFactory.getSourceClass(rs.getString(1))
                                .getDeclaredConstructor().newInstance());
                    } catch (ReflectiveOperationException e) {
                        throw new SQLException(e);
                    }
                    box.getSource().setName(rs.getString(2));
                    for (Object item : com.kingdee.abi.util.JsonUtil.decodeFromString(rs.getString(3), java.util.List.class)) {
                        java.util.Map<?, ?> map = (java.util.Map<?, ?>) item;
                        com.kingdee.abi.data.model.designtime.Entity entity = new com.kingdee.abi.data.model.designtime.Entity();
                        entity.setName((String) map.get("name"));
                        entity.setAlias((String) map.get("alias"));
                        entity.setAssociateName((String) map.get("associateName"));
                        entity.setParentName((String) map.get("parentName"));
                        entity.setSource(box.getSource().getName());
                        box.getEntities().add(entity);
                    }
                    return box;
                });
    }

    /** The model of a table of the subject; ResourceNotExistException when the subject has no such table. */
    public com.kingdee.abi.data.model.designtime.SourceTableBox loadSourceTableModel(String subjectId, String tableId) throws Exception {
        boolean ofSubject = dbExecutor.query("SELECT 1 FROM t_abi_source_table WHERE fid = ? AND fsubjectid = ?",
                new Object[]{tableId, subjectId}, rs -> rs.next());
        com.kingdee.abi.data.model.designtime.SourceTableBox box = ofSubject ? loadSourceTableModelLite(tableId) : null;
        if (box == null) {
            throw new ResourceNotExistException(tableId);
        }
        return box;
    }

    /** The user who created the space (t_abi_space), or null. */
    public UserContext resolveSpaceCreatorUserContext(String spaceId) throws SQLException {
        String creator = dbExecutor.query("SELECT fcreatorid FROM t_abi_space WHERE fid = ?", new Object[]{spaceId},
                rs -> rs.next() ? rs.getString(1) : null);
        if (creator == null) {
            return null;
        }
        UserContext context = new UserContext();
        context.setUserId(creator);
        return context;
    }

    /** The user who created the space of the table's subject (t_abi_space), or null. */
    public UserContext generateSpaceCreatorUserContextByResourceId(String tableId) throws SQLException {
        String creator = dbExecutor.query("SELECT sp.fcreatorid FROM t_abi_source_table st JOIN t_abi_subject s ON s.fid = st.fsubjectid"
                + " JOIN t_abi_space sp ON sp.fid = s.fspaceid WHERE st.fid = ?", new Object[]{tableId},
                rs -> rs.next() ? rs.getString(1) : null);
        if (creator == null) {
            return null;
        }
        UserContext context = new UserContext();
        context.setUserId(creator);
        return context;
    }
}
