/*
 * Pairs each string operator code with its SQL operator text: fromCode resolves a code, and
 * getSqlOperator supplies the text.
 */
package kd.bos.mservice.abi.ai.rest.dto.dashboard;

import com.kingdee.abi.common.i18n.Messages;

/** 参数操作符：0===, 1=>=, 2=<=, 3=IN, 4=LIKE, 5=NOT IN */
public enum ParamOperator {
    EQ("0", "="),
    GTE("1", ">="),
    LTE("2", "<="),
    IN("3", "IN"),
    LIKE("4", "LIKE"),
    NOT_IN("5", "NOT IN");

    private final String code;
    /**
     * Multi-word text such as "NOT IN" is held as one string, space included.
     */
    private final String sqlOperator;

    ParamOperator(String code, String sqlOperator) {
        this.code = code;
        this.sqlOperator = sqlOperator;
    }

    public String getCode() { return code; }
    public String getSqlOperator() { return sqlOperator; }

    /**
     * A code with no match, null included, throws a localized IllegalArgumentException.
     */
    public static ParamOperator fromCode(String code) {
        for (ParamOperator op : values()) {
            if (op.code.equals(code)) return op;
        }
        throw new IllegalArgumentException(String.format(Messages.getMLS("dashboardUnknownOperatorCode", "未知的操作符编码: %s",Messages.ProjectName.MSERVICE_ABI), code));
    }
}
