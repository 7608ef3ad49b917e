/*
 * Appends a default LIMIT to a SQL statement when its outermost query has no row-count limit; a
 * LIMIT inside a subquery does not count. JSqlParser is reached only through reflection by class
 * name, so it is needed only at runtime. The statement is parsed, the top-level Select body is
 * unwrapped through SubSelect and ParenthesedSelect layers, and that body's LIMIT row count
 * decides whether text is appended. Parse or reflection failures become a
 * DirectSqlValidationException.
 */
package kd.bos.mservice.abi.ai.rest.util;

import com.kingdee.abi.ai.recall.domain.support.DirectSqlValidationException;
import com.kingdee.abi.common.i18n.Messages;

import java.lang.reflect.Method;

/**
 * 在“最外层”查询上若无 LIMIT，则追加 {@code LIMIT defaultLimit}。
 * <p>
 * 借助 JSqlParser 仅检测 **最外层**语句体上的 LIMIT，与子查询内部 LIMIT 无关；解析失败时抛出校验异常。
 */
public class DirectSqlOuterLimitAppender {

	/**
	 * Resolved with Class.forName on each call; if the parser is absent, the
	 * ClassNotFoundException is wrapped by ensureDefaultOuterLimit like any parse error.
	 */
	private static final String JSQL_PARSER_UTIL = "net.sf.jsqlparser.parser.CCJSqlParserUtil";
	private static final String JSQL_SELECT = "net.sf.jsqlparser.statement.select.Select";

	private DirectSqlOuterLimitAppender() {
	}

	public static String ensureDefaultOuterLimit(String sql) {
		// Uses 30 rows as the appended limit.
		return ensureDefaultOuterLimit(sql, 30);
	}

	/**
	 * @param defaultLimit 若最外层未写 LIMIT，追加的行数上限
	 */
	public static String ensureDefaultOuterLimit(String sql, int defaultLimit) {
		// Null or blank input is returned unchanged and untrimmed, before defaultLimit is checked.
		if (sql == null || sql.trim().isEmpty()) {
			return sql;
		}
		if (defaultLimit < 1) {
			throw new IllegalArgumentException("defaultLimit must be >= 1");
		}
		String trimmed = sql.trim();
		// Only one trailing semicolon is dropped, so the LIMIT lands inside the statement: "select
		// a from t ;" becomes "select a from t LIMIT 30". The result is trimmed and has no
		// semicolon even when no LIMIT is appended.
		if (trimmed.endsWith(";")) {
			trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
		}
		try {
			if (outerSelectHasLimit(trimmed)) {
				return trimmed;
			}
		} catch (DirectSqlValidationException e) {
			throw e;
		} catch (Exception e) {
			// Reflective invoke wraps parser errors in InvocationTargetException, whose own
			// message is typically null, so the cause's message is reported.
			Throwable c = e.getCause() != null ? e.getCause() : e;
			throw new DirectSqlValidationException(
					String.format(
							Messages.getMLS("directSqlParseLimitFailed", "SQL 解析失败，无法补全 LIMIT: %s",
									Messages.ProjectName.MSERVICE_ABI),
							c.getMessage()));
		}
		// Reached when the outer body has no row count, including any statement that parsed but is
		// not a Select.
		return trimmed + " LIMIT " + defaultLimit;
	}

	private static boolean outerSelectHasLimit(String sql) throws Exception {
		Class<?> utilClz = Class.forName(JSQL_PARSER_UTIL);
		Method parse = utilClz.getMethod("parse", String.class);
		Object stmt = parse.invoke(null, sql);
		Class<?> selectClz = Class.forName(JSQL_SELECT);
		if (!selectClz.isInstance(stmt)) {
			return false;
		}
		Method getBody = stmt.getClass().getMethod("getSelectBody");
		Object body = getBody.invoke(stmt);
		return outerBodyHasLimitClause(body);
	}

	static boolean outerBodyHasLimitClause(Object body) throws Exception {
		if (body == null) {
			return false;
		}
		// Matching on simple class names lets one code path handle whichever of these AST node
		// classes the loaded parser produces.
		String name = body.getClass().getSimpleName();
		if ("PlainSelect".equals(name) || "SetOperationList".equals(name)) {
			return limitClausePresent(body);
		}
		// Wrappers are unwrapped recursively until a PlainSelect or SetOperationList is reached;
		// any other node type counts as no limit.
		if ("SubSelect".equals(name)) {
			Method getBody = body.getClass().getMethod("getSelectBody");
			return outerBodyHasLimitClause(getBody.invoke(body));
		}
		if ("ParenthesedSelect".equals(name)) {
			Method getSel = body.getClass().getMethod("getSelect");
			Object inner = getSel.invoke(body);
			if (inner == null) {
				return false;
			}
			Method getInnerBody = inner.getClass().getMethod("getSelectBody");
			return outerBodyHasLimitClause(getInnerBody.invoke(inner));
		}
		return false;
	}

	private static boolean limitClausePresent(Object plainOrSetOp) throws Exception {
		Method getLimit = plainOrSetOp.getClass().getMethod("getLimit");
		Object limit = getLimit.invoke(plainOrSetOp);
		if (limit == null) {
			return false;
		}
		// A Limit node without a row count is treated the same as having no LIMIT at all.
		Method getRow = limit.getClass().getMethod("getRowCount");
		Object rowCount = getRow.invoke(limit);
		return rowCount != null;
	}
}
