// Stand-in for the BI engine's AI table configuration: one JSON row per subject table in
// t_abi_ai_table_config.
package com.kingdee.abi.ai.config.domain;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.kingdee.abi.ai.config.model.vo.TableConfigVO;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.util.JsonUtil;

public class AiTableConfigDomain {

    private final IDBExecutor db;

    private AiTableConfigDomain(IDBExecutor db) {
        this.db = db;
    }

    public static AiTableConfigDomain getInstance(IDBExecutor db) {
        return new AiTableConfigDomain(db);
    }

    public List<TableConfigVO> findBySubjectConfigIdAndTableId(String subjectId, String tableId) throws SQLException {
        return db.query("SELECT fconfig FROM t_abi_ai_table_config WHERE fsubjectid = ? AND ftableid = ?",
                new Object[]{subjectId, tableId}, rs -> {
                    List<TableConfigVO> list = new ArrayList<>();
                    while (rs.next()) {
                        TableConfigVO config = JsonUtil.decodeFromString(rs.getString(1), TableConfigVO.class);
                        config.subjectId = subjectId;
                        config.tableId = tableId;
                        list.add(config);
                    }
                    return list;
                });
    }

    public void update(List<TableConfigVO> configs) throws SQLException {
        for (TableConfigVO config : configs) {
            db.execute("UPDATE t_abi_ai_table_config SET fconfig = ? WHERE fsubjectid = ? AND ftableid = ?",
                    new Object[]{JsonUtil.encodeToString(config), config.subjectId, config.tableId});
        }
    }
}
