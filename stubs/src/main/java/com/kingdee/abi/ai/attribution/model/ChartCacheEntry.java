// Stand-in for the BI engine's cached attribution chart: the change of a measure by dimension value.
package com.kingdee.abi.ai.attribution.model;

import java.util.List;
import java.util.Map;

public class ChartCacheEntry {

    public String chartId;
    public String sessionId;
    public String subjectId;
    public String title;
    /** Each {dimensionValue, baseValue, compareValue, change, contribution}. */
    public List<Map<String, Object>> items;
    public long createdAt;

    public String getSubjectId() {
        return subjectId;
    }
}
