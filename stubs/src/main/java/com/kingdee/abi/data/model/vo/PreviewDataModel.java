// Stand-in for the BI engine's preview: rows, query text, unpushed filter text and a warning.
package com.kingdee.abi.data.model.vo;

import java.util.List;

public class PreviewDataModel {

    private final List<Object[]> rows;
    private String sqlContent;
    private String unPushdownFilterContent;
    private String warmingMessage;

    public PreviewDataModel(List<Object[]> rows) {
        this.rows = rows;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public String getSqlContent() {
        return sqlContent;
    }

    public void setSqlContent(String sqlContent) {
        this.sqlContent = sqlContent;
    }

    public String getUnPushdownFilterContent() {
        return unPushdownFilterContent;
    }

    public void setUnPushdownFilterContent(String unPushdownFilterContent) {
        this.unPushdownFilterContent = unPushdownFilterContent;
    }

    public String getWarmingMessage() {
        return warmingMessage;
    }

    public void setWarmingMessage(String warmingMessage) {
        this.warmingMessage = warmingMessage;
    }
}
