/*
 * Rejects any direct SQL that is not a single read-only SELECT (optionally with WITH), using two
 * layers that must both pass. First, a regex pass runs on a comment-stripped copy: it checks the
 * leading keyword, looks for banned keywords outside quoted literals, and rejects any text after a
 * semicolon. Then the original trimmed SQL is parsed with JSqlParser via reflection. The AST walk
 * descends into CTEs, subqueries in FROM and JOIN, parenthesized selects and set operations. It
 * rejects star items and too many columns, and checks every LIMIT row count against
 * DirectSqlQueryParam. A shared counter records how many LIMIT row counts were seen, and the
 * statement fails unless its outermost query has one of them.
 */
package kd.bos.mservice.abi.ai.rest.util;

import com.kingdee.abi.ai.recall.domain.support.DirectSqlValidationException;
import com.kingdee.abi.common.i18n.Messages;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.mservice.abi.ai.param.DirectSqlQueryParam;

/**
 * Direct SQL 安全校验：
 * - 仅允许单条 SELECT 语句（允许顶层 WITH CTE）
 * - 禁止 DDL/DML 等
 * - 基于 JSqlParser AST：禁止 {@code SELECT *}（含带表前缀 {@code t.*}），须写出具体列；LIMIT 行数上限（AST）；要求 SQL 显式书写 LIMIT 且为具体整数
 * - AST 解析失败（含运行时缺少 JSqlParser）时抛出校验异常
 */
public class DirectSqlQueryValidator {

	private static final String JSQL_PARSER_UTIL = "net.sf.jsqlparser.parser.CCJSqlParserUtil";
	private static final String JSQL_SELECT = "net.sf.jsqlparser.statement.select.Select";

	/**
	 * Matches a complete block comment, including bodies that contain single '*' or '/'
	 * characters, without running past the first closing delimiter. A comment opened by "/*!" is
	 * not matched, because the database runs its text.
	 */
	private static final Pattern BLOCK_COMMENT = Pattern.compile(
			"/\\*(?!!)[^*]*\\*+(?:[^/*][^*]*\\*+)*/",
			Pattern.DOTALL);

	private static final Pattern LINE_COMMENT = Pattern.compile("--[^\\n]*");

	/** A quoted literal or a comment, whichever starts first, so a comment marker inside a literal opens none. */
	private static final Pattern QUOTED_OR_COMMENT = Pattern.compile(
			"'[^']*'|\"[^\"]*\"|" + BLOCK_COMMENT.pattern() + "|" + LINE_COMMENT.pattern(), Pattern.DOTALL);

	/**
	 * The (?is) flags make the leading WITH/SELECT check case-insensitive; \b keeps names like
	 * "selection" from matching.
	 */
	private static final Pattern ALLOWED_LEADING_STATEMENT =
			Pattern.compile("(?is)^\\s*(with|select)\\b");

	/**
	 * Matched on whole words anywhere in the quote-masked text, so a banned word in an identifier
	 * position is rejected too, not only at statement start.
	 */
	private static final Pattern FORBIDDEN_NON_SELECT_KEYWORD =
			Pattern.compile(
					"\\b(delete|insert|update|create|drop|alter|truncate|merge|replace|grant|revoke|execute|call|attach|detach|vacuum|analyze|copy|pragma|rename|comment|commit|rollback|begin|savepoint|explain|prepare|declare|use|show|describe|load|unload|import|export|upsert)\\b",
					Pattern.CASE_INSENSITIVE);

	private DirectSqlQueryValidator() {
	}

	public static void validate(String sql) {
		validate(sql, DirectSqlQueryParam.DEFAULT);
	}

	/** 与 {@link #validateWithAst(String, DirectSqlQueryParam)} 完全一致 */
	public static void validate(String sql, DirectSqlQueryParam limits) {
		validateWithAst(sql, limits);
	}

	/**
	 * 基于 JSqlParser AST 的校验：单条 SELECT（顶层 WITH 由解析后的 Select 表示）。
	 * <p>同时执行 {@link #validateSelectOnlySql} 的正则前置检查（禁止 DDL/DML 等非 SELECT 语句）。</p>
	 */
	public static void validateWithAst(String sql, DirectSqlQueryParam limits) {
		if (limits == null) {
			throw new IllegalArgumentException(
					Messages.getMLS("directSqlLimitsRequired", "limits不能为空", Messages.ProjectName.MSERVICE_ABI));
		}
		if (sql == null || sql.trim().isEmpty()) {
			throw new DirectSqlValidationException(
					Messages.getMLS("abiSqlRequired", "sql不能为空", Messages.ProjectName.MSERVICE_ABI));
		}
		// The comment-stripped copy feeds only the regex checks; the AST parser receives the
		// original trimmed text, comments included.
		String analyzed = stripComments(sql.trim());
		validateSelectOnlySql(analyzed);
		try {
			AstByReflection.validate(sql.trim(), limits);
		} catch (DirectSqlValidationException e) {
			throw e;
		} catch (Exception e) {
			// Unwraps the reflective InvocationTargetException so the parser's own message reaches
			// the caller.
			Throwable c = e.getCause() != null ? e.getCause() : e;
			throw new DirectSqlValidationException(
					String.format(
							Messages.getMLS("directSqlParseAstFailed", "SQL 解析失败（AST）: %s",
									Messages.ProjectName.MSERVICE_ABI),
							c.getMessage()));
		}
	}

	/** 通过反射访问 JSqlParser 的 AST */
	private static class AstByReflection {
		static void validate(String sql, DirectSqlQueryParam limits) throws Exception {
			Class<?> utilClz = Class.forName(JSQL_PARSER_UTIL);
			Method parse = utilClz.getMethod("parse", String.class);
			Object stmt = parse.invoke(null, sql);
			Class<?> selectClz = Class.forName(JSQL_SELECT);
			if (!selectClz.isInstance(stmt)) {
				throw new DirectSqlValidationException(
						Messages.getMLS("directSqlOnlySelect", "仅允许 SELECT 查询语句", Messages.ProjectName.MSERVICE_ABI));
			}
			// One counter is passed through the whole recursive walk, so a LIMIT row count in any
			// nested select, CTE or set operation adds to it.
			AtomicInteger limitClauseCount = new AtomicInteger(0);
			// CTE bodies are walked before the main body; both feed the same counter before the
			// zero check below.
			processWithItems(stmt, limitClauseCount, limits);
			Object bodyOrSelf = resolveSelectBody(stmt);
			validateSelectBody(bodyOrSelf, limitClauseCount, limits);
			// The outermost query must carry the row count itself: "select a from t" fails here after
			// passing every other check, and so does a LIMIT only inside a CTE or one union branch.
			if (limitClauseCount.get() == 0 || !DirectSqlOuterLimitAppender.outerBodyHasLimitClause(bodyOrSelf)) {
				throw new DirectSqlValidationException(
						Messages.getMLS("directSqlLimitRequired",
								"SQL 必须包含 LIMIT 且须为具体数字，例如 LIMIT 100",
								Messages.ProjectName.MSERVICE_ABI));
			}
		}

		private static Object resolveSelectBody(Object select) throws Exception {
			Method m = select.getClass().getMethod("getSelectBody");
			return m.invoke(select);
		}

		@SuppressWarnings("unchecked")
		private static void processWithItems(Object select, AtomicInteger limitClauseCount,
				DirectSqlQueryParam limits) throws Exception {
			// A null list means the statement has no WITH clause; each CTE may carry its own
			// nested WITH items, handled by the recursive call.
			Method m = select.getClass().getMethod("getWithItemsList");
			List<?> list = (List<?>) m.invoke(select);
			if (list == null) {
				return;
			}
			for (Object wi : list) {
				Object innerSelect = tryWithItemInnerSelect(wi);
				if (innerSelect != null) {
					processWithItems(innerSelect, limitClauseCount, limits);
					Object body = resolveSelectBody(innerSelect);
					validateSelectBody(body, limitClauseCount, limits);
				}
			}
		}

		private static Object tryWithItemInnerSelect(Object withItem) throws Exception {
			try {
				// Falls back to getSelect when the WithItem class has no getSubSelect; any other
				// reflective failure propagates and is wrapped by validateWithAst.
				Method sub = withItem.getClass().getMethod("getSubSelect");
				return sub.invoke(withItem);
			} catch (NoSuchMethodException ignored) {
				Method sel = withItem.getClass().getMethod("getSelect");
				return sel.invoke(withItem);
			}
		}

		private static void validateSelectBody(Object body, AtomicInteger limitClauseCount,
				DirectSqlQueryParam limits) throws Exception {
			if (body == null) {
				return;
			}
			// Nodes of other types are skipped silently, so they neither add to the LIMIT count
			// nor fail validation.
			String name = body.getClass().getSimpleName();
			if ("PlainSelect".equals(name)) {
				validatePlainSelect(body, limitClauseCount, limits);
			} else if ("SetOperationList".equals(name)) {
				validateSetOperationList(body, limitClauseCount, limits);
			} else if ("SubSelect".equals(name)) {
				Method getBody = body.getClass().getMethod("getSelectBody");
				Object inner = getBody.invoke(body);
				validateSelectBody(inner, limitClauseCount, limits);
			} else if ("ParenthesedSelect".equals(name)) {
				Method getSel = body.getClass().getMethod("getSelect");
				Object inner = getSel.invoke(body);
				if (inner != null) {
					// A parenthesized select can hold its own WITH items, so those are walked
					// before its body.
					processWithItems(inner, limitClauseCount, limits);
					validateSelectBody(resolveSelectBody(inner), limitClauseCount, limits);
				}
			}
		}

		@SuppressWarnings("unchecked")
		private static void validatePlainSelect(Object ps, AtomicInteger limitClauseCount,
				DirectSqlQueryParam limits) throws Exception {
			Method getItems = ps.getClass().getMethod("getSelectItems");
			List<Object> items = (List<Object>) getItems.invoke(ps);
			if (items != null) {
				for (Object item : items) {
					// The star check runs over all items before the column-count check, so "select
					// *" always reports the star error even with few columns.
					if (isStarSelectItem(item)) {
						throw new DirectSqlValidationException(
								Messages.getMLS("directSqlNoSelectStar",
										"不允许使用 SELECT *，请显式列出字段",
										Messages.ProjectName.MSERVICE_ABI));
					}
				}
				// Counts select items as written; "select a, b+1 as c" is two items regardless of
				// how many columns each expression reads.
				if (items.size() > limits.getMaxSelectColumns()) {
					throw new DirectSqlValidationException(
							String.format(Messages.getMLS("directSqlMaxSelectColumns",
									"查询列不能超过 %d 列，当前为 %d 列",
									Messages.ProjectName.MSERVICE_ABI),
									limits.getMaxSelectColumns(), items.size()));
				}
			}
			Method getLimit = ps.getClass().getMethod("getLimit");
			Object limit = getLimit.invoke(ps);
			// Only a LIMIT with a row count is counted and range-checked; a Limit node without a
			// row count is ignored.
			if (limit != null) {
				Method getRow = limit.getClass().getMethod("getRowCount");
				Object rowCount = getRow.invoke(limit);
				if (rowCount != null) {
					limitClauseCount.incrementAndGet();
					checkLimitExpression(rowCount, limits);
				}
			}
			// Only SubSelect and ParenthesedSelect sources in FROM and JOIN are descended into;
			// plain tables and other source types need no checks.
			Method getFrom = ps.getClass().getMethod("getFromItem");
			Object from = getFrom.invoke(ps);
			validateFromItem(from, limitClauseCount, limits);
			Method getJoins = ps.getClass().getMethod("getJoins");
			List<Object> joins = (List<Object>) getJoins.invoke(ps);
			if (joins != null) {
				for (Object j : joins) {
					Method getRight = j.getClass().getMethod("getRightItem");
					Object right = getRight.invoke(j);
					validateFromItem(right, limitClauseCount, limits);
				}
			}
			invokeScanExpression(ps, "getWhere", limitClauseCount);
			invokeScanExpression(ps, "getHaving", limitClauseCount);
			try {
				invokeScanExpression(ps, "getQualify", limitClauseCount);
			} catch (NoSuchMethodException ignored) {
				// 旧版本无 QUALIFY
			}
		}

		private static void invokeScanExpression(Object ps, String getter, AtomicInteger limitClauseCount)
				throws Exception {
			Method m;
			try {
				// A getter missing on the node class is treated as an absent clause, so optional
				// clauses need no caller-side handling.
				m = ps.getClass().getMethod(getter);
			} catch (NoSuchMethodException e) {
				return;
			}
			Object expr = m.invoke(ps);
			scanExpressionTree(expr, limitClauseCount);
		}

		@SuppressWarnings("unchecked")
		private static void validateSetOperationList(Object sol, AtomicInteger limitClauseCount,
				DirectSqlQueryParam limits) throws Exception {
			Method getSelects = sol.getClass().getMethod("getSelects");
			List<Object> selects = (List<Object>) getSelects.invoke(sol);
			if (selects != null) {
				// Each branch of a UNION or similar is validated and counted independently; a
				// LIMIT on the whole set operation is counted separately below.
				for (Object sb : selects) {
					validateSelectBody(sb, limitClauseCount, limits);
				}
			}
			Method getLimit = sol.getClass().getMethod("getLimit");
			Object limit = getLimit.invoke(sol);
			if (limit != null) {
				Method getRow = limit.getClass().getMethod("getRowCount");
				Object rowCount = getRow.invoke(limit);
				if (rowCount != null) {
					limitClauseCount.incrementAndGet();
					checkLimitExpression(rowCount, limits);
				}
			}
		}

		private static void validateFromItem(Object fromItem, AtomicInteger limitClauseCount,
				DirectSqlQueryParam limits) throws Exception {
			if (fromItem == null) {
				return;
			}
			String name = fromItem.getClass().getSimpleName();
			if ("SubSelect".equals(name)) {
				Method getBody = fromItem.getClass().getMethod("getSelectBody");
				validateSelectBody(getBody.invoke(fromItem), limitClauseCount, limits);
			} else if ("ParenthesedSelect".equals(name)) {
				Method getSel = fromItem.getClass().getMethod("getSelect");
				Object inner = getSel.invoke(fromItem);
				if (inner != null) {
					processWithItems(inner, limitClauseCount, limits);
					validateSelectBody(resolveSelectBody(inner), limitClauseCount, limits);
				}
			}
		}

		private static boolean isStarSelectItem(Object item) {
			String n = item.getClass().getSimpleName();
			// Star items are recognized either as the item node itself or as the expression
			// wrapped by a select item, covering both AST shapes; for example, "t.*" yields
			// AllTableColumns.
			if ("AllColumns".equals(n) || "AllTableColumns".equals(n)) {
				return true;
			}
			try {
				Method getExpr = item.getClass().getMethod("getExpression");
				Object expr = getExpr.invoke(item);
				if (expr == null) {
					return false;
				}
				String en = expr.getClass().getSimpleName();
				return "AllColumns".equals(en) || "AllTableColumns".equals(en);
			} catch (ReflectiveOperationException ignored) {
				// If the item has no getExpression accessor, it is treated as not a star.
				return false;
			}
		}

		private static void scanExpressionTree(Object expr, AtomicInteger limitClauseCount) {
			// 表达式树暂不做额外检查
		}

		/**
		 * Accepts only numeric literals: "LIMIT 100" yields LongValue 100, "LIMIT 2.0" yields
		 * DoubleValue and becomes 2, "LIMIT 2.5" or "LIMIT 0.0" is rejected, and "LIMIT +5"
		 * unwraps to 5. A parameter such as "LIMIT ?" or any other expression falls to the final
		 * else and is rejected.
		 */
		private static void checkLimitExpression(Object rowCount, DirectSqlQueryParam limits) {
			long n;
			String type = rowCount.getClass().getSimpleName();
			if ("LongValue".equals(type)) {
				try {
					n = ((Number) rowCount.getClass().getMethod("getValue").invoke(rowCount)).longValue();
				} catch (ReflectiveOperationException e) {
					throw new DirectSqlValidationException(
							Messages.getMLS("directSqlLimitMustBePositiveInt", "LIMIT 须为具体正整数",
									Messages.ProjectName.MSERVICE_ABI));
				}
			} else if ("DoubleValue".equals(type)) {
				try {
					double d = ((Number) rowCount.getClass().getMethod("getValue").invoke(rowCount)).doubleValue();
					if (d < 1 || d != Math.floor(d)) {
						throw new DirectSqlValidationException(
								Messages.getMLS("directSqlLimitMustBePositiveInt", "LIMIT 须为具体正整数",
										Messages.ProjectName.MSERVICE_ABI));
					}
					n = (long) d;
				} catch (ReflectiveOperationException e) {
					throw new DirectSqlValidationException(
							Messages.getMLS("directSqlLimitMustBePositiveInt", "LIMIT 须为具体正整数",
									Messages.ProjectName.MSERVICE_ABI));
				}
			} else if ("SignedExpression".equals(type)) {
				try {
					// A leading '-' is rejected before the inner value is examined, so "LIMIT -5"
					// fails even though 5 alone would pass.
					char sign = (Character) rowCount.getClass().getMethod("getSign").invoke(rowCount);
					if (sign == '-') {
						throw new DirectSqlValidationException(
								Messages.getMLS("directSqlLimitMustBePositiveInt", "LIMIT 须为具体正整数",
										Messages.ProjectName.MSERVICE_ABI));
					}
					Object inner = rowCount.getClass().getMethod("getExpression").invoke(rowCount);
					checkLimitExpression(inner, limits);
					// Returns early because the recursive call has already done the range check
					// against getMaxLimitInSql.
					return;
				} catch (DirectSqlValidationException e) {
					throw e;
				} catch (ReflectiveOperationException e) {
					throw new DirectSqlValidationException(
							Messages.getMLS("directSqlLimitMustBePositiveInt", "LIMIT 须为具体正整数",
									Messages.ProjectName.MSERVICE_ABI));
				}
			} else {
				throw new DirectSqlValidationException(
						Messages.getMLS("directSqlLimitMustBePositiveInt", "LIMIT 须为具体正整数",
								Messages.ProjectName.MSERVICE_ABI));
			}
			// Compared as long after conversion; with a maximum of 1000, "LIMIT 1001" fails here
			// while "LIMIT 1000" passes.
			if (n > limits.getMaxLimitInSql()) {
				throw new DirectSqlValidationException(
						String.format(Messages.getMLS("directSqlLimitExceed", "LIMIT 行数不能超过 %d，当前为 %d",
								Messages.ProjectName.MSERVICE_ABI),
								limits.getMaxLimitInSql(), n));
			}
		}
	}

	/**
	 * The order matters: the leading-keyword test sees raw text, the keyword scan sees
	 * quote-masked text so literals cannot trigger it, and the semicolon check runs last.
	 */
	private static void validateSelectOnlySql(String analyzed) {
		String t = analyzed.trim();
		if (!ALLOWED_LEADING_STATEMENT.matcher(t).find()) {
			throw new DirectSqlValidationException(
					Messages.getMLS("directSqlOnlySelectWithCte",
							"仅允许 SELECT 查询（可使用 WITH ... AS (...)），不允许 DELETE、INSERT、UPDATE、CREATE、ALTER 等其他语句",
							Messages.ProjectName.MSERVICE_ABI));
		}
		String masked = maskQuotedStrings(t);
		if (FORBIDDEN_NON_SELECT_KEYWORD.matcher(masked).find()) {
			throw new DirectSqlValidationException(
					Messages.getMLS("directSqlNoDml",
							"不允许 DELETE、INSERT、UPDATE、CREATE、ALTER、DROP 等非 SELECT 类语句",
							Messages.ProjectName.MSERVICE_ABI));
		}
		validateAtMostOneStatement(t);
	}

	/** 允许可选结尾分号；多条以分号分隔视为一次提交多条 SQL 不允许 */
	private static void validateAtMostOneStatement(String t) {
		int idx = t.indexOf(';');
		if (idx < 0) {
			return;
		}
		// Any non-blank text after the first semicolon is rejected; "select a from t limit 5;"
		// passes, but "select 1; select 2" fails.
		if (!t.substring(idx + 1).trim().isEmpty()) {
			throw new DirectSqlValidationException(
					Messages.getMLS("directSqlNoMultiStatement", "不允许一次提交多条 SQL 语句",
							Messages.ProjectName.MSERVICE_ABI));
		}
	}

	/**
	 * Quote characters and everything between them become spaces, so the length is unchanged; a
	 * quote of one kind inside a literal of the other kind does not toggle state. For example,
	 * "where x = 'drop'" keeps only "where x =" followed by spaces.
	 */
	private static String maskQuotedStrings(String sql) {
		StringBuilder sb = new StringBuilder(sql.length());
		boolean inSingle = false;
		boolean inDouble = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (!inDouble && c == '\'') {
				inSingle = !inSingle;
				sb.append(' ');
			} else if (!inSingle && c == '"') {
				inDouble = !inDouble;
				sb.append(' ');
			} else if (inSingle || inDouble) {
				sb.append(' ');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String stripComments(String sql) {
		// Literals and comments are matched in one pass from the left, so a "--" inside a block
		// comment goes with that block, and a comment marker inside a literal is kept as text.
		return QUOTED_OR_COMMENT.matcher(sql).replaceAll(m -> m.group().startsWith("'") || m.group().startsWith("\"")
				? Matcher.quoteReplacement(m.group()) : " ");
	}

}
