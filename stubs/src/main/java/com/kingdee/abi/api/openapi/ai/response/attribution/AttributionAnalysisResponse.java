// Stand-in for the BI engine's attribution result: a measure's change between two periods and the
// contribution of each dimension value to it; logged without the items.
package com.kingdee.abi.api.openapi.ai.response.attribution;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.kingdee.abi.api.openapi.common.ApiLoggable;

public class AttributionAnalysisResponse implements ApiLoggable {

    public String measure;
    public String dimension;
    public double baseValue;
    public double compareValue;
    public double change;
    /** change / baseValue, or null when the base is 0. */
    public Double changeRate;
    /** Each {dimensionValue, baseValue, compareValue, change, contribution}, largest change first. */
    public List<Map<String, Object>> items;
    public String chartId;

    @Override
    public Object toLogData() {
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("measure", measure);
        log.put("dimension", dimension);
        log.put("change", change);
        log.put("itemCount", items == null ? 0 : items.size());
        log.put("chartId", chartId);
        return log;
    }
}
