// Stand-in for the BI engine's analysis table model: its id, name and model (JSON).
package com.kingdee.abi.data.model.designtime.analysis;

import java.util.Map;

public class AnalysisTableBox {

    private final String tableId;
    private final String name;
    private final Map<String, Object> model;

    public AnalysisTableBox(String tableId, String name, Map<String, Object> model) {
        this.tableId = tableId;
        this.name = name;
        this.model = model;
    }

    public String getTableId() {
        return tableId;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getModel() {
        return model;
    }
}
