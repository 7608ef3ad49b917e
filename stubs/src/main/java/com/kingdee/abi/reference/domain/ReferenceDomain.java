// Stand-in for the BI engine's reference domain: the references of table t_abi_reference.
package com.kingdee.abi.reference.domain;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.reference.model.ReferenceVO;

public class ReferenceDomain {

    private final IDBExecutor dbExecutor;

    public ReferenceDomain(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /** The references of this type that start at the source. */
    public List<ReferenceVO> queryBySourceIdAndRefType(String sourceId, String refType) throws SQLException {
        return dbExecutor.query("SELECT freftoid FROM t_abi_reference WHERE fsourceid = ? AND freftype = ?",
                new Object[]{sourceId, refType}, rs -> {
                    List<ReferenceVO> references = new ArrayList<>();
                    while (rs.next()) {
                        ReferenceVO reference = new ReferenceVO();
                        reference.setRefToId(rs.getString("freftoid"));
                        references.add(reference);
                    }
                    return references;
                });
    }
}
