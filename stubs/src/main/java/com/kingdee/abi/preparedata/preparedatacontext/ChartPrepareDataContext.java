// Stand-in for the BI engine's answer of a chart's prepare-data request.
package com.kingdee.abi.preparedata.preparedatacontext;

public class ChartPrepareDataContext {

    private String tableId;
    private boolean finish;

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }
}
