// Stand-in for the BI engine's collaboration space domain: space names from table t_abi_space_l.
package com.kingdee.abi.collaborationspace.domain;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;

public class CollaborationSpaceDomain {

    private final IDBExecutor dbExecutor;

    public CollaborationSpaceDomain(ITransactionManagement tx, IDBExecutor dbExecutor, UserContext userContext) {
        this.dbExecutor = dbExecutor;
    }

    public Map<String, String> getSpaceNamesByIds(Set<String> spaceIds) throws SQLException {
        return dbExecutor.query("SELECT fid, fname FROM t_abi_space_l WHERE fid IN (" + String.join(",", Collections.nCopies(spaceIds.size(), "?"))
                + ")", spaceIds.toArray(), rs -> {
                    Map<String, String> names = new HashMap<>();
                    while (rs.next()) {
                        names.put(rs.getString(1), rs.getString(2));
                    }
                    return names;
                });
    }
}
