/*
 * Checks that DashboardConfigSupport turns a numeric dashboardId into text and a blank one into
 * null, and that it collects query keys from kpis and charts, trimmed and without duplicates.
 */
package kd.bos.mservice.abi.ai.rest.dto.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DashboardConfigSupportTest {

    @Test
    void readsTheDashboardIdAndTheUniqueQueryKeys() {
        Map<String, Object> kpis = new HashMap<>();
        kpis.put("queryKey", "a");
        Map<String, Object> chartB = new HashMap<>();
        chartB.put("queryKey", " b ");
        Map<String, Object> chartA = new HashMap<>();
        chartA.put("queryKey", "a");
        Map<String, Object> config = new HashMap<>();
        config.put("dashboardId", 12);
        config.put("kpis", kpis);
        // The charts list mixes in a non-map entry, which is skipped, and repeats key a from kpis,
        // which appears only once.
        config.put("charts", Arrays.asList(chartB, "not a chart", chartA));

        assertEquals("12", DashboardConfigSupport.extractDashboardId(config));
        assertEquals(List.of("a", "b"), List.copyOf(DashboardConfigSupport.collectQueryKeys(config)));
        config.put("dashboardId", "  ");
        assertNull(DashboardConfigSupport.extractDashboardId(config));
        // A null config gives an empty collection.
        assertEquals(0, DashboardConfigSupport.collectQueryKeys(null).size());
    }
}
