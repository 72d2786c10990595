/*
 * Stand-in for the vendor's persistence library: writes PostgreSQL SQL for the query objects.
 * Names are written unquoted, as the code spells them, so PostgreSQL folds them as it folds the
 * schema's; column aliases are quoted, keeping their letter case. Values become parameters (bound by bind); getSQLForSelect(Query) alone writes them in
 * as quoted literals, because its callers want the SQL text. Either way a value has no type of its
 * own, so PostgreSQL reads it in the type of the column it meets. An array or collection compared
 * with 0 / 1 is taken as IN / NOT IN. Comparators: 0 =, 1 <>, 2 LIKE / 3 NOT LIKE
 * with '*' as wildcard and '\' escaping the next character, 4 >=, 5 >, 6 <=, 7 <, 8 IN, 9 NOT IN,
 * 10 starts with, 11 ends with, 12 contains, 14 BETWEEN, 15 NOT BETWEEN; a null value with 0 / 1
 * is IS NULL / IS NOT NULL. A criteria that is not case-sensitive compares text in lower case.
 * COUNT gives an INTEGER, as the callers cast it.
 */
package com.adventnet.db.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class SQLGenerator {

	private static final SQLGenerator INSTANCE = new SQLGenerator();
	private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");
	private static final Pattern DDL = Pattern.compile("^\\s*(CREATE|ALTER|DROP|TRUNCATE)\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/** Longer IN lists go as one array parameter. */
	private static final int MAX_LISTED_VALUES = 1000;

	public static SQLGenerator getInstance() {
		return INSTANCE;
	}

	/** The SQL of a select or union query with its values written in. */
	public String getSQLForSelect(Query query) {
		return getSQLForSelect(query, null);
	}

	/** The SQL of a select or union query; values go into params (written in when params is null). */
	public String getSQLForSelect(Query query, List<Object> params) {
		StringBuilder sb = new StringBuilder();
		query(query, sb, params);
		return sb.toString();
	}

	public String getSQLForUpdate(UpdateQuery query, List<Object> params) {
		StringBuilder sb = new StringBuilder("UPDATE ").append(query.getTableName()).append(" SET ");
		boolean first = true;
		for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
			if (!first) {
				sb.append(", ");
			}
			first = false;
			sb.append(e.getKey()).append(" = ");
			if (e.getValue() instanceof Column) {
				expression((Column) e.getValue(), sb, params);
			} else {
				value(e.getValue(), sb, params);
			}
		}
		List<String> conditions = new ArrayList<String>();
		if (!query.getJoins().isEmpty()) {
			sb.append(" FROM ");
			first = true;
			for (Join join : query.getJoins()) {
				if (!first) {
					sb.append(", ");
				}
				first = false;
				table(join.getReferencedTable(), sb, params);
				StringBuilder on = new StringBuilder();
				joinCondition(join, on, params);
				conditions.add(on.toString());
			}
		}
		if (query.getCriteria() != null) {
			StringBuilder c = new StringBuilder();
			criteria(query.getCriteria(), c, params);
			conditions.add(c.toString());
		}
		where(conditions, sb);
		return sb.toString();
	}

	public String getSQLForDelete(DeleteQuery query, List<Object> params) {
		String table = query.getTableName();
		StringBuilder sb = new StringBuilder("DELETE FROM ").append(table);
		if (query.getJoins().isEmpty() && query.getLimit() < 0) {
			if (query.getCriteria() != null) {
				sb.append(" WHERE ");
				criteria(query.getCriteria(), sb, params);
			}
			return sb.toString();
		}
		SelectQueryImpl rows = new SelectQueryImpl(Table.getTable(table));
		rows.addSelectColumn(Column.getColumn(table, "ctid"));
		for (Join join : query.getJoins()) {
			rows.addJoin(join);
		}
		rows.setCriteria(query.getCriteria());
		if (query.getLimit() >= 0) {
			rows.setRange(new Range(1, query.getLimit()));
		}
		sb.append(" WHERE ctid IN (");
		query(rows, sb, params);
		return sb.append(")").toString();
	}

	/** The condition of a criteria; values go into params (written in when params is null). */
	public String getSQLForCriteria(Criteria criteria, List<Object> params) {
		StringBuilder sb = new StringBuilder();
		criteria(criteria, sb, params);
		return sb.toString();
	}

	/** The names of the result columns of a query, as the code spells them, or null for "*". */
	public List<String> getColumnNames(Query query) {
		while (query instanceof UnionQuery) {
			query = ((UnionQuery) query).getLeftQuery();
		}
		if (!(query instanceof SelectQuery)) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		for (Column c : ((SelectQuery) query).getSelectColumns()) {
			if ("*".equals(c.getColumnName()) && c.getFunction() == Column.NONE) {
				return null;
			}
			names.add(c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName());
		}
		return names.isEmpty() ? null : names;
	}

	/** Binds the values collected for a statement, each untyped so that the column's type applies. */
	public static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
		int i = 1;
		for (Object v : params) {
			if (v == null) {
				ps.setNull(i, Types.VARCHAR);
			} else if (v instanceof byte[]) {
				ps.setBytes(i, (byte[]) v);
			} else if (v instanceof java.sql.Array) {
				ps.setArray(i, (java.sql.Array) v);
			} else if (v instanceof ListParameter) {
				ListParameter l = (ListParameter) v;
				ps.setArray(i, ps.getConnection().createArrayOf(l.type, l.values));
			} else if (v instanceof java.util.Date) {
				ps.setTimestamp(i, new Timestamp(((java.util.Date) v).getTime()));
			} else {
				ps.setString(i, v.toString());
			}
			i++;
		}
	}

	public static boolean isDDL(String sql) {
		return DDL.matcher(sql).matches();
	}

	private void query(Query query, StringBuilder sb, List<Object> params) {
		if (query instanceof UnionQuery) {
			UnionQuery u = (UnionQuery) query;
			sb.append("(");
			query(u.getLeftQuery(), sb, params);
			sb.append(u.isUnionAll() ? ") UNION ALL (" : ") UNION (");
			query(u.getRightQuery(), sb, params);
			sb.append(")");
			orderBy(u.getSortColumns(), getColumnAliases(u), sb, params);
			range(u.getRange(), sb);
		} else if (query instanceof SelectQueryImpl) {
			select((SelectQueryImpl) query, sb, params);
		} else {
			throw new IllegalArgumentException("Cannot write SQL for " + query);
		}
	}

	private void select(SelectQueryImpl q, StringBuilder sb, List<Object> params) {
		List<Column> columns = q.getSelectColumns();
		boolean distinct = q.isDistinct();
		for (Column c : columns) {
			distinct |= c.isDistinct() && c.getFunction() == Column.NONE;
		}
		sb.append(distinct ? "SELECT DISTINCT " : "SELECT ");
		if (columns.isEmpty()) {
			sb.append("*");
		}
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			Column c = columns.get(i);
			expression(c, sb, params);
			if (c.getColumnAlias() != null) {
				sb.append(" AS ").append(quoted(c.getColumnAlias()));
			}
		}
		sb.append(" FROM ");
		table(q.getBaseTable(), sb, params);
		for (Join join : q.getJoins()) {
			sb.append(join.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
			table(join.getReferencedTable(), sb, params);
			sb.append(" ON ");
			joinCondition(join, sb, params);
		}
		if (q.getCriteria() != null) {
			sb.append(" WHERE ");
			criteria(q.getCriteria(), sb, params);
		}
		GroupByClause groupBy = q.getGroupByClause();
		if (groupBy != null) {
			sb.append(" GROUP BY ");
			List<Column> groupColumns = groupBy.getGroupByColumns();
			for (int i = 0; i < groupColumns.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				expression(groupColumns.get(i), sb, params);
			}
			if (groupBy.getCriteria() != null) {
				sb.append(" HAVING ");
				criteria(groupBy.getCriteria(), sb, params);
			}
		}
		orderBy(q.getSortColumns(), null, sb, params);
		range(q.getRange(), sb);
	}

	/** The column aliases of the first select of a union. */
	private static List<String> getColumnAliases(Query query) {
		while (query instanceof UnionQuery) {
			query = ((UnionQuery) query).getLeftQuery();
		}
		List<String> aliases = new ArrayList<String>();
		if (query instanceof SelectQuery) {
			for (Column c : ((SelectQuery) query).getSelectColumns()) {
				if (c.getColumnAlias() != null) {
					aliases.add(c.getColumnAlias());
				}
			}
		}
		return aliases;
	}

	/** aliases: null to order by the columns, else (for a union) by result column, by alias where one matches. */
	private void orderBy(List<SortColumn> sortColumns, List<String> aliases, StringBuilder sb, List<Object> params) {
		for (int i = 0; i < sortColumns.size(); i++) {
			sb.append(i == 0 ? " ORDER BY " : ", ");
			SortColumn s = sortColumns.get(i);
			Column c = s.getColumn();
			if (aliases != null) {
				String n = c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName();
				String alias = null;
				for (String a : aliases) {
					if (a.equalsIgnoreCase(n)) {
						alias = a;
					}
				}
				sb.append(alias != null ? quoted(alias) : name(n));
			} else {
				expression(c, sb, params);
			}
			sb.append(s.isAscending() ? " ASC" : " DESC");
		}
	}

	private static void range(Range range, StringBuilder sb) {
		if (range == null) {
			return;
		}
		if (range.getNumberOfObjects() > 0) {
			sb.append(" LIMIT ").append(range.getNumberOfObjects());
		}
		if (range.getStartIndex() > 1) {
			sb.append(" OFFSET ").append(range.getStartIndex() - 1);
		}
	}

	private void table(Table t, StringBuilder sb, List<Object> params) {
		if (t instanceof DerivedTable) {
			sb.append("(");
			query(((DerivedTable) t).getSubQuery(), sb, params);
			sb.append(") ").append(name(t.getTableAlias()));
			return;
		}
		sb.append(t.getTableName());
		if (!t.getTableAlias().equals(t.getTableName())) {
			sb.append(" ").append(t.getTableAlias());
		}
	}

	private void joinCondition(Join join, StringBuilder sb, List<Object> params) {
		if (join.getCriteria() != null) {
			criteria(join.getCriteria(), sb, params);
			return;
		}
		String[] base = join.getBaseTableColumns();
		String[] ref = join.getReferencedTableColumns();
		for (int i = 0; i < base.length; i++) {
			if (i > 0) {
				sb.append(" AND ");
			}
			sb.append(join.getBaseTable().getTableAlias()).append('.').append(base[i]).append(" = ")
					.append(join.getReferencedTable().getTableAlias()).append('.').append(ref[i]);
		}
	}

	/** A column as an expression (no alias). */
	private void expression(Column c, StringBuilder sb, List<Object> params) {
		if (c instanceof DerivedColumn) {
			sb.append("(");
			query(((DerivedColumn) c).getSubQuery(), sb, params);
			sb.append(")");
			return;
		}
		if (c.getFunctionName() != null) {
			Object[] args = c.getFunctionArgs() == null ? new Object[0] : c.getFunctionArgs();
			if ("DUMMY_COL".equals(c.getFunctionName())) {
				sb.append("CAST(");
				value(args.length > 0 ? args[0] : null, sb, params);
				sb.append(" AS ").append(sqlType(c.getDataType())).append(")");
				return;
			}
			sb.append(c.getFunctionName()).append("(");
			for (int i = 0; i < args.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				if (args[i] instanceof Column) {
					expression((Column) args[i], sb, params);
				} else {
					value(args[i], sb, params);
				}
			}
			sb.append(")");
			return;
		}
		String plain = (c.getTableAlias() == null ? "" : c.getTableAlias() + ".") + c.getColumnName();
		if (c.getFunction() == Column.COUNT) {
			sb.append("CAST(COUNT(").append(c.isDistinct() ? "DISTINCT " : "").append(plain).append(") AS INTEGER)");
		} else if (c.getFunction() == Column.MAX) {
			sb.append("MAX(").append(plain).append(")");
		} else {
			sb.append(plain);
		}
	}

	private static String sqlType(String dataType) {
		if (dataType == null) {
			return "TEXT";
		}
		switch (dataType.toUpperCase(Locale.ROOT)) {
		case "INTEGER":
			return "INTEGER";
		case "BIGINT":
			return "BIGINT";
		case "BOOLEAN":
			return "BOOLEAN";
		default:
			return "TEXT";
		}
	}

	private void criteria(Criteria c, StringBuilder sb, List<Object> params) {
		if (c.isNegate()) {
			sb.append("NOT ");
		}
		sb.append("(");
		if (c.getOperator() != null) {
			criteria(c.getLeftCriteria(), sb, params);
			sb.append(" ").append(c.getOperator()).append(" ");
			criteria(c.getRightCriteria(), sb, params);
		} else {
			condition(c, sb, params);
		}
		sb.append(")");
	}

	private void condition(Criteria c, StringBuilder sb, List<Object> params) {
		Object v = c.getValue();
		int cmp = c.getComparator();
		if (v instanceof Column) {
			expression(c.getColumn(), sb, params);
			Column right = (Column) v;
			if (right instanceof DerivedColumn && (cmp == QueryConstants.IN || cmp == QueryConstants.NOT_IN)) {
				sb.append(cmp == QueryConstants.IN ? " IN " : " NOT IN ");
			} else {
				sb.append(" ").append(operator(cmp)).append(" ");
			}
			expression(right, sb, params);
			return;
		}
		if (v == null) {
			expression(c.getColumn(), sb, params);
			boolean negative = cmp == QueryConstants.NOT_EQUAL || cmp == QueryConstants.NOT_IN || cmp == QueryConstants.NOT_LIKE;
			sb.append(negative ? " IS NOT NULL" : " IS NULL");
			return;
		}
		boolean lower = !c.isCaseSensitive();
		if ((cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL) && (v instanceof Collection || v.getClass().isArray())) {
			cmp = cmp == QueryConstants.EQUAL ? QueryConstants.IN : QueryConstants.NOT_IN;
		}
		switch (cmp) {
		case QueryConstants.LIKE:
		case QueryConstants.NOT_LIKE:
		case QueryConstants.STARTS_WITH:
		case QueryConstants.ENDS_WITH:
		case QueryConstants.CONTAINS:
			sb.append("CAST(");
			expression(c.getColumn(), sb, params);
			sb.append(" AS TEXT)");
			sb.append(cmp == QueryConstants.NOT_LIKE ? " NOT" : "").append(lower ? " ILIKE " : " LIKE ");
			value(likePattern(String.valueOf(v), cmp), sb, params);
			return;
		case QueryConstants.IN:
		case QueryConstants.NOT_IN:
			List<Object> values = toList(v);
			if (values.isEmpty()) {
				sb.append(cmp == QueryConstants.IN ? "1 = 0" : "1 = 1");
				return;
			}
			lower &= values.get(0) instanceof String;
			side(c.getColumn(), lower, sb, params);
			if (values.size() > MAX_LISTED_VALUES && params != null) {
				sb.append(cmp == QueryConstants.IN ? " = ANY (?)" : " <> ALL (?)");
				params.add(new ListParameter(values, lower));
				return;
			}
			sb.append(cmp == QueryConstants.IN ? " IN (" : " NOT IN (");
			for (int i = 0; i < values.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				valueSide(values.get(i), lower, sb, params);
			}
			sb.append(")");
			return;
		case QueryConstants.BETWEEN:
		case QueryConstants.NOT_BETWEEN:
			List<Object> bounds = toList(v);
			if (bounds.size() != 2) {
				throw new IllegalArgumentException("BETWEEN takes two values: " + c);
			}
			lower &= bounds.get(0) instanceof String;
			side(c.getColumn(), lower, sb, params);
			sb.append(cmp == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ");
			valueSide(bounds.get(0), lower, sb, params);
			sb.append(" AND ");
			valueSide(bounds.get(1), lower, sb, params);
			return;
		default:
			lower &= v instanceof String;
			side(c.getColumn(), lower, sb, params);
			sb.append(" ").append(operator(cmp)).append(" ");
			valueSide(v, lower, sb, params);
		}
	}

	private void side(Column column, boolean lower, StringBuilder sb, List<Object> params) {
		if (lower) {
			sb.append("LOWER(");
			expression(column, sb, params);
			sb.append(")");
		} else {
			expression(column, sb, params);
		}
	}

	private void valueSide(Object v, boolean lower, StringBuilder sb, List<Object> params) {
		value(lower && v != null ? v.toString().toLowerCase(Locale.ROOT) : v, sb, params);
	}

	private static String operator(int cmp) {
		switch (cmp) {
		case QueryConstants.EQUAL:
			return "=";
		case QueryConstants.NOT_EQUAL:
			return "<>";
		case QueryConstants.GREATER_EQUAL:
			return ">=";
		case QueryConstants.GREATER_THAN:
			return ">";
		case QueryConstants.LESS_EQUAL:
			return "<=";
		case QueryConstants.LESS_THAN:
			return "<";
		default:
			throw new IllegalArgumentException("Unknown comparator " + cmp);
		}
	}

	/** The LIKE pattern of a value: '*' is any text, '\' takes the next character as it is. */
	private static String likePattern(String v, int cmp) {
		StringBuilder p = new StringBuilder();
		boolean wildcards = cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE;
		if (cmp == QueryConstants.ENDS_WITH || cmp == QueryConstants.CONTAINS) {
			p.append('%');
		}
		for (int i = 0; i < v.length(); i++) {
			char ch = v.charAt(i);
			if (wildcards && ch == '\\' && i + 1 < v.length()) {
				ch = v.charAt(++i);
				literal(ch, p);
			} else if (wildcards && ch == '*') {
				p.append('%');
			} else {
				literal(ch, p);
			}
		}
		if (cmp == QueryConstants.STARTS_WITH || cmp == QueryConstants.CONTAINS) {
			p.append('%');
		}
		return p.toString();
	}

	private static void literal(char ch, StringBuilder p) {
		if (ch == '%' || ch == '_' || ch == '\\') {
			p.append('\\');
		}
		p.append(ch);
	}

	/** The values of an IN / BETWEEN criteria: an array, a collection or one value. */
	static List<Object> toList(Object v) {
		List<Object> list = new ArrayList<Object>();
		if (v instanceof Collection) {
			list.addAll((Collection<?>) v);
		} else if (v != null && v.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(v); i++) {
				list.add(Array.get(v, i));
			}
		} else {
			list.add(v);
		}
		for (Iterator<Object> it = list.iterator(); it.hasNext();) {
			if (it.next() == null) {
				it.remove();
			}
		}
		return list;
	}

	private static void value(Object v, StringBuilder sb, List<Object> params) {
		if (params != null) {
			sb.append("?");
			params.add(v);
		} else if (v == null) {
			sb.append("NULL");
		} else {
			sb.append('\'').append(v.toString().replace("'", "''")).append('\'');
		}
	}

	private static void where(List<String> conditions, StringBuilder sb) {
		for (int i = 0; i < conditions.size(); i++) {
			sb.append(i == 0 ? " WHERE " : " AND ").append(conditions.get(i));
		}
	}

	/** A column alias keeps its letter case: callers order a union by it in double quotes. */
	private static String quoted(String n) {
		return "\"" + n.replace("\"", "\"\"") + "\"";
	}

	private static String name(String n) {
		return PLAIN_NAME.matcher(n).matches() ? n : "\"" + n.replace("\"", "\"\"") + "\"";
	}

	/** A long IN list, bound as one array of the values' type. */
	private static final class ListParameter {
		final String type;
		final Object[] values;

		ListParameter(List<Object> list, boolean lower) {
			Object first = list.get(0);
			type = first instanceof Long || first instanceof Integer || first instanceof Short ? "int8" : "text";
			values = new Object[list.size()];
			for (int i = 0; i < values.length; i++) {
				Object o = list.get(i);
				if ("int8".equals(type)) {
					values[i] = Long.valueOf(((Number) o).longValue());
				} else {
					values[i] = lower ? o.toString().toLowerCase(Locale.ROOT) : o.toString();
				}
			}
		}
	}
}
