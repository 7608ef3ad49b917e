/*
 * Holds two immutable limits for checking direct SQL; DEFAULT allows at most 50 selected columns
 * and a LIMIT of at most 1000 rows.
 */
package kd.bos.mservice.abi.ai.param;

/**
 * 直连 SQL 校验的上限：最多选择列数与 SQL 中 LIMIT 的最大行数。
 */
public class DirectSqlQueryParam {

    public static final DirectSqlQueryParam DEFAULT = new DirectSqlQueryParam(50, 1000);

    private final int maxSelectColumns;
    private final int maxLimitInSql;

    /**
     * No range checks are made; both values are stored as given.
     */
    public DirectSqlQueryParam(int maxSelectColumns, int maxLimitInSql) {
        this.maxSelectColumns = maxSelectColumns;
        this.maxLimitInSql = maxLimitInSql;
    }

    public int getMaxSelectColumns() {
        return maxSelectColumns;
    }

    public int getMaxLimitInSql() {
        return maxLimitInSql;
    }
}
