/*
 * The answer of a report's prepare-data request: the table and whether its data is ready.
 */
package kd.bos.mservice.abi.preparedata;

public class ReportPrepareDataContext {
    private String tableId;
    private boolean success;

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
