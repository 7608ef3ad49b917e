// Stand-in for the BI engine's direct-SQL executor: runs a subject's read-only SQL on the database
// and answers its rows (column label to value) and their count.
package com.kingdee.abi.ai.recall.domain.support;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.kingdee.abi.api.openapi.ai.response.sql.DirectSqlQueryResult;
import com.kingdee.abi.common.dao.IDBExecutor;

public final class DirectSqlDataTableEngineExecutor {

    private DirectSqlDataTableEngineExecutor() {
    }

    public static DirectSqlQueryResult query(IDBExecutor db, String subjectId, String sql, Object... params) throws SQLException {
        List<Map<String, Object>> rows = db.query(sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), meta.getColumnType(i) == Types.CLOB ? rs.getString(i) : rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
        return new DirectSqlQueryResult(rows);
    }

    /** Replaces java.time values in the rows by java.util.Date. */
    public static void convertTemporalToDate(DirectSqlQueryResult result) {
        ZoneId zone = ZoneId.systemDefault();
        for (Map<String, Object> row : result.getRows()) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                Object v = e.getValue();
                Instant instant = v instanceof LocalDateTime ? ((LocalDateTime) v).atZone(zone).toInstant()
                        : v instanceof LocalDate ? ((LocalDate) v).atStartOfDay(zone).toInstant()
                        : v instanceof OffsetDateTime ? ((OffsetDateTime) v).toInstant()
                        : v instanceof ZonedDateTime ? ((ZonedDateTime) v).toInstant()
                        : v instanceof Instant ? (Instant) v : null;
                if (instant != null) {
                    e.setValue(Date.from(instant));
                }
            }
        }
    }
}
