// Stand-in for the BI engine's calculated-field DAO: the fields of a table in t_abi_calc_field.
package com.kingdee.abi.table.dao.impl;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.data.model.designtime.CalcField;
import com.kingdee.abi.data.model.designtime.DesigningDataType;

public class CalcFieldDaoImpl {

    private final IDBExecutor db;

    public CalcFieldDaoImpl(IDBExecutor db) {
        this.db = db;
    }

    public List<CalcField> queryByResourceId(String tableId) throws SQLException {
        return db.query("SELECT fname, fsubtablename, ftype, fformula, fbizdesc, fcreatetime, fmodifytime FROM t_abi_calc_field "
                + "WHERE ftableid = ?", new Object[]{tableId}, rs -> {
                    List<CalcField> list = new ArrayList<>();
                    while (rs.next()) {
                        CalcField field = new CalcField();
                        field.tableId = tableId;
                        field.name = rs.getString(1);
                        field.subTableName = rs.getString(2);
                        field.type = DesigningDataType.valueOf(rs.getString(3));
                        field.formula = rs.getString(4);
                        field.bizDesc = rs.getString(5);
                        field.createTime = rs.getTimestamp(6);
                        field.modifiedTime = rs.getTimestamp(7);
                        list.add(field);
                    }
                    return list;
                });
    }

    public void addCalcField(String tableId, CalcField field) throws SQLException {
        db.execute("INSERT INTO t_abi_calc_field (ftableid, fname, fsubtablename, ftype, fformula, fbizdesc, fcreatetime, fmodifytime) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{tableId, field.name, field.subTableName, field.type.name(),
                field.formula, field.bizDesc, new Timestamp(field.createTime.getTime()), new Timestamp(field.modifiedTime.getTime())});
    }
}
