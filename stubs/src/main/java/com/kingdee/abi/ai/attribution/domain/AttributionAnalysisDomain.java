// Stand-in for the BI engine's attribution analysis: sums a measure of a subject table over a base
// and a compare period (inclusive ISO dates) by the values of a dimension, gives each value's share
// of the total change, and caches the result as a chart for the session.
package com.kingdee.abi.ai.attribution.domain;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.kingdee.abi.ai.attribution.model.ChartCacheEntry;
import com.kingdee.abi.ai.recall.domain.RecallDomain;
import com.kingdee.abi.ai.recall.param.GetDatasetInfoParam;
import com.kingdee.abi.ai.recall.param.SqlExecuteParam;
import com.kingdee.abi.api.openapi.ai.request.AttributionAnalysisRequest;
import com.kingdee.abi.api.openapi.ai.response.attribution.AttributionAnalysisResponse;
import com.kingdee.abi.api.openapi.ai.response.recall.DatasetInfoResponse;

public class AttributionAnalysisDomain {

    private final RecallDomain recallDomain;

    public AttributionAnalysisDomain(RecallDomain recallDomain) {
        this.recallDomain = recallDomain;
    }

    @SuppressWarnings("unchecked")
    public AttributionAnalysisResponse analyze(AttributionAnalysisRequest request) throws Exception {
        if (request == null) {
            throw new IllegalArgumentException("request is required");
        }
        String[] dates = {request.getBaseStart(), request.getBaseEnd(), request.getCompareStart(), request.getCompareEnd()};
        for (String date : dates) {
            try {
                LocalDate.parse(String.valueOf(date));
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid period date: " + date);
            }
        }
        DatasetInfoResponse info = recallDomain.getDatasetInfo(new GetDatasetInfoParam(request.getSubjectId(),
                Collections.singletonList(request.getTableName()), null));
        List<String> fields = new ArrayList<>();
        for (Map<String, Object> table : info.tables) {
            for (Map<String, Object> field : (List<Map<String, Object>>) table.get("fields")) {
                fields.add((String) field.get("fieldName"));
            }
        }
        for (String field : new String[]{request.getMeasure(), request.getDimension(), request.getDateField()}) {
            if (field == null || !fields.contains(field.toLowerCase())) {
                throw new IllegalArgumentException("No field " + request.getTableName() + "." + field + " in subject " + request.getSubjectId());
            }
        }
        String m = "\"" + request.getMeasure().toLowerCase() + "\"";
        String d = "\"" + request.getDateField().toLowerCase() + "\"";
        String sql = "SELECT \"" + request.getDimension().toLowerCase() + "\" AS dim, "
                + "SUM(CASE WHEN " + d + " BETWEEN ? AND ? THEN " + m + " ELSE 0 END) AS base, "
                + "SUM(CASE WHEN " + d + " BETWEEN ? AND ? THEN " + m + " ELSE 0 END) AS cmp "
                + "FROM \"" + request.getTableName() + "\" GROUP BY 1";
        SqlExecuteParam param = new SqlExecuteParam(request.getSubjectId(), sql, null);
        param.params = Arrays.stream(dates).map(LocalDate::parse).toArray();
        List<Map<String, Object>> rows = recallDomain.sqlExecute(param).getData();

        AttributionAnalysisResponse response = new AttributionAnalysisResponse();
        response.measure = request.getMeasure();
        response.dimension = request.getDimension();
        for (Map<String, Object> row : rows) {
            response.baseValue += number(row.get("base"));
            response.compareValue += number(row.get("cmp"));
        }
        response.change = response.compareValue - response.baseValue;
        response.changeRate = response.baseValue == 0 ? null : response.change / response.baseValue;
        response.items = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            double base = number(row.get("base"));
            double compare = number(row.get("cmp"));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("dimensionValue", row.get("dim"));
            item.put("baseValue", base);
            item.put("compareValue", compare);
            item.put("change", compare - base);
            item.put("contribution", response.change == 0 ? 0d : (compare - base) / response.change);
            response.items.add(item);
        }
        response.items.sort((a, b) -> Double.compare(Math.abs((Double) b.get("change")), Math.abs((Double) a.get("change"))));

        ChartCacheEntry chart = new ChartCacheEntry();
        chart.chartId = UUID.randomUUID().toString();
        chart.sessionId = request.getSessionId();
        chart.subjectId = request.getSubjectId();
        chart.title = request.getMeasure() + " by " + request.getDimension();
        chart.items = response.items;
        new AttributionChartCacheDomain().put(chart);
        response.chartId = chart.chartId;
        return response;
    }

    private static double number(Object value) {
        return value == null ? 0 : ((Number) value).doubleValue();
    }
}
