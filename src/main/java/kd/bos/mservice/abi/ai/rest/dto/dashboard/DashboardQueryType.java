/*
 * Maps the string codes saved as queryType to constants, and getCode gives the code back.
 */
package kd.bos.mservice.abi.ai.rest.dto.dashboard;

import com.kingdee.abi.common.i18n.Messages;

/** 仪表板查询类型：0=KPI指标, 1=图表联动, 2=筛选器查询 */
public enum DashboardQueryType {
    /** KPI 指标查询 */
    KPI("0"),
    /** 图表联动查询 */
    CHART("1"),
    /** 筛选器选项查询 */
    FILTER_OPTIONS("2");

    private final String code;

    DashboardQueryType(String code) {
        this.code = code;
    }

    public String getCode() { return code; }

    /**
     * Scans the constants in order. An unknown code, null included, throws a localized
     * IllegalArgumentException rather than returning null.
     */
    public static DashboardQueryType fromCode(String code) {
        for (DashboardQueryType t : values()) {
            if (t.code.equals(code)) return t;
        }
        throw new IllegalArgumentException(String.format(Messages.getMLS("dashboardUnknownQueryTypeCode", "未知的查询类型编码: %s",Messages.ProjectName.MSERVICE_ABI), code));
    }
}
