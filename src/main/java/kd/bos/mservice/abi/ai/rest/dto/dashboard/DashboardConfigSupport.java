/*
 * Reads a dashboard configuration held as a loosely typed map, as parsed from JSON, and ignores
 * values of an unexpected type instead of casting them. Both static helpers treat a null map as
 * empty.
 */
package kd.bos.mservice.abi.ai.rest.dto.dashboard;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 仪表板配置辅助类
 * <p>
 * 提供从 DashboardConfig 中提取信息的公共方法。
 *
 */
public final class DashboardConfigSupport {

    private DashboardConfigSupport() {
    }

    /**
     * 从仪表板配置中提取 dashboardId
     *
     * @param dashboardConfig 仪表板配置 map
     * @return dashboardId，未配置时返回 null
     */
    public static String extractDashboardId(Map<String, Object> dashboardConfig) {
        if (dashboardConfig == null) {
            return null;
        }
        Object raw = dashboardConfig.get("dashboardId");
        if (raw == null) {
            return null;
        }
        // Non-string values are turned into text, so a numeric 12 yields "12". Whitespace-only
        // input such as "  " trims to empty and returns null.
        String s = String.valueOf(raw).trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * 收集仪表板中声明的所有业务 queryKey
     * <p>
     * 扫描 KPI 查询（kpis.queryKey）和图表列表（charts[].queryKey），
     * 返回去重后的 queryKey 集合。
     *
     * @param dashboardConfig 仪表板配置 map
     * @return 唯一 queryKey 集合，保持插入顺序
     */
    @SuppressWarnings("unchecked")
    public static LinkedHashSet<String> collectQueryKeys(Map<String, Object> dashboardConfig) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (dashboardConfig == null) {
            return result;
        }

        // KPI 查询
        Object kpisObj = dashboardConfig.get("kpis");
        if (kpisObj instanceof Map) {
            Object kpiQueryKey = ((Map<String, Object>) kpisObj).get("queryKey");
            addIfNotBlank(result, kpiQueryKey);
        }

        // 图表列表
        Object chartsObj = dashboardConfig.get("charts");
        if (chartsObj instanceof List) {
            // Chart entries that are not maps are skipped. A key repeated across charts, or equal
            // to the KPI key, is kept once at its first position: kpis "a" with charts "b", "a"
            // gives [a, b].
            for (Object chart : (List<?>) chartsObj) {
                if (chart instanceof Map) {
                    addIfNotBlank(result, ((Map<String, Object>) chart).get("queryKey"));
                }
            }
        }

        return result;
    }

    /**
     * Values are trimmed before adding, so " a " and "a" count as one key, while null and blank
     * values are dropped.
     */
    private static void addIfNotBlank(LinkedHashSet<String> sink, Object raw) {
        if (raw == null) {
            return;
        }
        String s = String.valueOf(raw).trim();
        if (!s.isEmpty()) {
            sink.add(s);
        }
    }

}
