// Stand-in for the BI engine's calculated field of a table.
package com.kingdee.abi.data.model.designtime;

import java.util.Date;

public class CalcField {

    public String tableId;
    public String subTableName;
    public String name;
    public DesigningDataType type;
    public String formula;
    public String bizDesc;
    public Date createTime;
    public Date modifiedTime;

    public String getName() {
        return name;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setSubTableName(String subTableName) {
        this.subTableName = subTableName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(DesigningDataType type) {
        this.type = type;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setBizDesc(String bizDesc) {
        this.bizDesc = bizDesc;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
