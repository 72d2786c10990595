/*
 * Parses SQL text with JSQLParser and rebuilds it clause by clause as a persistence-layer
 * SelectQuery: parseQuery walks the parsed select, and each private helper maps one kind of node
 * (from item, join, select item, function, column, condition, literal) or throws
 * JSQLParserException. The one piece of state passed between steps is the alias-to-table map that
 * parseQuery creates and toTable fills, which toJoin reads to find the base table of each join.
 * For this reason the FROM table must be registered before any join, and each joined table before
 * a later join can refer to it. Parentheses and one-element lists are peeled by unwrap before a
 * node is classified.
 */
package com.adventnet.sym.adsm.common.server.queryparser;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * Turns the SQL text of a plain select (as the assistant's model writes it over the synced tables)
 * into a SelectQuery of the persistence layer, so that the product can add its own conditions and
 * run it through its query generator: the tables with their aliases and their joins (equality of
 * columns, inner or left), the select columns (each with its alias, the column's name when none
 * is given; COUNT and MAX), the where clause as a Criteria, group by, order by and limit/offset.
 * Anything else (sub-selects, unions, other functions) is refused with a JSQLParserException.
 */
public class SqlParser {

	public static Query parseQuery(String sql) throws JSQLParserException {
		Statement statement = CCJSqlParserUtil.parse(sql);
		// Any statement that is not a PlainSelect, such as an UPDATE or a select with UNION, stops
		// here.
		if (!(statement instanceof PlainSelect)) {
			throw new JSQLParserException("Only a plain select can be run: " + sql);
		}
		PlainSelect select = (PlainSelect) statement;
		// Keys are the aliases as written, or the table name when no alias is given; values are
		// the real table names. toJoin needs these to build the base side of each join.
		Map<String, String> aliasVsTable = new HashMap<String, String>();
		// The FROM table is registered first so that the first join's condition can name it.
		Table baseTable = toTable(select.getFromItem(), aliasVsTable);
		SelectQuery query = new SelectQueryImpl(baseTable);
		// Joins are converted in SQL order, and each toJoin call registers its own table, so a
		// later join may use an earlier joined table as its base.
		if (select.getJoins() != null) {
			for (net.sf.jsqlparser.statement.select.Join join : select.getJoins()) {
				query.addJoin(toJoin(join, aliasVsTable));
			}
		}
		for (SelectItem<?> item : select.getSelectItems()) {
			query.addSelectColumn(toSelectColumn(item));
		}
		if (select.getWhere() != null) {
			query.setCriteria(toCriteria(select.getWhere()));
		}
		if (select.getGroupBy() != null) {
			List<Column> groupBy = new ArrayList<Column>();
			// Group-by elements arrive untyped, and each must be a plain column or toColumn
			// throws.
			for (Object expression : select.getGroupBy().getGroupByExpressionList()) {
				groupBy.add(toColumn((Expression) expression));
			}
			query.setGroupByClause(new GroupByClause(groupBy));
		}
		if (select.getOrderByElements() != null) {
			for (OrderByElement order : select.getOrderByElements()) {
				query.addSortColumn(new SortColumn(toColumn(order.getExpression()), order.isAsc()));
			}
		}
		if (select.getDistinct() != null) {
			query.setDistinct(true);
		}
		// A LIMIT without a row count sets no range, and an OFFSET alone is then ignored.
		if (select.getLimit() != null && select.getLimit().getRowCount() != null) {
			int offset = 0;
			if (select.getLimit().getOffset() != null) {
				offset = (int) ((LongValue) select.getLimit().getOffset()).getValue();
			} else if (select.getOffset() != null) {
				offset = (int) ((LongValue) select.getOffset().getOffset()).getValue();
			}
			// Range takes a 1-based first row and a count, so LIMIT 10 OFFSET 20 (or the form
			// LIMIT 20, 10) gives Range(21, 10), which covers rows 21 to 30.
			query.setRange(new Range(offset + 1, (int) ((LongValue) select.getLimit().getRowCount()).getValue()));
		}
		return query;
	}

	private static Table toTable(FromItem fromItem, Map<String, String> aliasVsTable) throws JSQLParserException {
		if (!(fromItem instanceof net.sf.jsqlparser.schema.Table)) {
			throw new JSQLParserException("Only tables can be selected from: " + fromItem);
		}
		net.sf.jsqlparser.schema.Table table = (net.sf.jsqlparser.schema.Table) fromItem;
		// An unaliased table is keyed by its own name, so conditions written as table.column still
		// resolve in toJoin.
		String alias = table.getAlias() != null ? table.getAlias().getName() : table.getName();
		aliasVsTable.put(alias, table.getName());
		return Table.getTable(table.getName(), alias);
	}

	/** A join on equal columns (a.x = b.y, and more such joined by AND); the left side is the joined table's. */
	private static Join toJoin(net.sf.jsqlparser.statement.select.Join join, Map<String, String> aliasVsTable) throws JSQLParserException {
		// The joined table is registered before its conditions are read, so its alias is known
		// when the sides are compared.
		Table joined = toTable(join.getRightItem(), aliasVsTable);
		List<String> baseColumns = new ArrayList<String>();
		List<String> joinedColumns = new ArrayList<String>();
		String baseAlias = null;
		List<Expression> conditions = new ArrayList<Expression>();
		for (Expression on : join.getOnExpressions()) {
			conditions.addAll(andParts(on));
		}
		for (Expression condition : conditions) {
			if (!(condition instanceof EqualsTo)) {
				throw new JSQLParserException("Only joins on equal columns can be run: " + condition);
			}
			Column left = toColumn(((EqualsTo) condition).getLeftExpression());
			Column right = toColumn(((EqualsTo) condition).getRightExpression());
			// The sides are swapped so that right is always the joined table's column. For
			// example, joining g ON g.user_id = u.id leaves base column id of u and joined column
			// user_id. The comparison is case-sensitive and uses the qualifier as written.
			if (joined.getTableAlias().equals(left.getTableAlias())) {
				Column c = left;
				left = right;
				right = c;
			}
			// Each condition overwrites baseAlias, so the last condition decides the base table,
			// and its columns are paired with all the earlier ones.
			baseAlias = left.getTableAlias();
			baseColumns.add(left.getColumnName());
			joinedColumns.add(right.getColumnName());
		}
		// This fails when the base side was unqualified (its alias is null) or names an alias that
		// is not registered yet, such as a table joined later.
		if (baseAlias == null || !aliasVsTable.containsKey(baseAlias)) {
			throw new JSQLParserException("The join of " + joined + " names no table before it");
		}
		// baseColumns and joinedColumns are paired by index, one pair per ON condition.
		return new Join(Table.getTable(aliasVsTable.get(baseAlias), baseAlias), joined, baseColumns.toArray(new String[0]), joinedColumns.toArray(new String[0]), join.isLeft() ? Join.LEFT_JOIN : Join.INNER_JOIN);
	}

	/**
	 * Nested ANDs are flattened left to right, so (a.x = b.x AND a.y = b.y) AND a.z = b.z gives
	 * three parts. An OR is not split, so it stays one part and toJoin refuses it.
	 */
	private static List<Expression> andParts(Expression expression) {
		List<Expression> parts = new ArrayList<Expression>();
		expression = unwrap(expression);
		if (expression instanceof AndExpression) {
			parts.addAll(andParts(((AndExpression) expression).getLeftExpression()));
			parts.addAll(andParts(((AndExpression) expression).getRightExpression()));
		} else {
			parts.add(expression);
		}
		return parts;
	}

	/**
	 * The loop peels any depth of nesting, so ((x)) yields x. A one-element list is treated as its
	 * only element.
	 */
	private static Expression unwrap(Expression expression) {
		while (true) {
			if (expression instanceof Parenthesis) {
				expression = ((Parenthesis) expression).getExpression();
			} else if (expression instanceof ExpressionList && ((ExpressionList) expression).size() == 1) {
				expression = (Expression) ((ExpressionList) expression).get(0);
			} else {
				return expression;
			}
		}
	}

	private static Column toSelectColumn(SelectItem<?> item) throws JSQLParserException {
		Expression expression = item.getExpression();
		Column column;
		// AllTableColumns is kept out of the first branch, so a bare * becomes a "*" column with
		// no table and t.* keeps its qualifier. Neither star form gets an alias.
		if (expression instanceof AllColumns && !(expression instanceof AllTableColumns)) {
			return Column.getColumn(null, "*");
		} else if (expression instanceof AllTableColumns) {
			return Column.getColumn(((AllTableColumns) expression).getTable().getName(), "*");
		} else if (expression instanceof Function) {
			column = toFunction((Function) expression);
		} else {
			column = toColumn(expression);
		}
		// Without AS, the alias is the column's own name, so SELECT u.name is aliased name.
		column.setColumnAlias(item.getAlias() != null ? item.getAlias().getName() : column.getColumnName());
		return column;
	}

	private static Column toFunction(Function function) throws JSQLParserException {
		String name = function.getName().toUpperCase();
		// COUNT(*), a call with no parameters and the function's all-columns flag all take the "*"
		// column. Otherwise only the first parameter is read.
		boolean all = function.isAllColumns() || function.getParameters() == null || function.getParameters().isEmpty() || function.getParameters().get(0) instanceof AllColumns;
		Column argument = all ? Column.getColumn(null, "*") : toColumn((Expression) function.getParameters().get(0));
		if (name.equals("COUNT")) {
			// COUNT(DISTINCT x) applies distinct before count.
			return function.isDistinct() ? argument.distinct().count() : argument.count();
		}
		if (name.equals("MAX")) {
			return argument.maximum();
		}
		throw new JSQLParserException("The function " + name + " cannot be run");
	}

	private static Column toColumn(Expression expression) throws JSQLParserException {
		expression = unwrap(expression);
		if (!(expression instanceof net.sf.jsqlparser.schema.Column)) {
			throw new JSQLParserException("A column was expected: " + expression);
		}
		net.sf.jsqlparser.schema.Column column = (net.sf.jsqlparser.schema.Column) expression;
		// The qualifier is kept as written, whether an alias or a table name, and is null for an
		// unqualified column.
		String table = column.getTable() != null ? column.getTable().getName() : null;
		return Column.getColumn(table, column.getColumnName());
	}

	/**
	 * Each side of an AND or OR becomes its own Criteria before they are combined, so the grouping
	 * of the parse tree, including parentheses, is preserved.
	 */
	private static Criteria toCriteria(Expression expression) throws JSQLParserException {
		expression = unwrap(expression);
		if (expression instanceof AndExpression) {
			return toCriteria(((AndExpression) expression).getLeftExpression()).and(toCriteria(((AndExpression) expression).getRightExpression()));
		}
		if (expression instanceof OrExpression) {
			return toCriteria(((OrExpression) expression).getLeftExpression()).or(toCriteria(((OrExpression) expression).getRightExpression()));
		}
		if (expression instanceof NotExpression) {
			return toCriteria(((NotExpression) expression).getExpression()).negate();
		}
		if (expression instanceof LikeExpression) {
			LikeExpression like = (LikeExpression) expression;
			// The existing * characters are escaped first, then SQL's % becomes *, so 'a*b%'
			// becomes 'a\*b*'. Underscore passes through unchanged.
			String pattern = String.valueOf(toValue(like.getRightExpression())).replace("*", "\\*").replace('%', '*');
			// NOT LIKE picks the code after LIKE's. The last argument is false only for a
			// case-insensitive match such as ILIKE.
			return new Criteria(toColumn(like.getLeftExpression()), pattern, like.isNot() ? 3 : 2, !like.isCaseInsensitive());
		}
		if (expression instanceof InExpression) {
			InExpression in = (InExpression) expression;
			// A sub-select after IN, as in x IN (SELECT ...), is refused here.
			if (!(in.getRightExpression() instanceof ExpressionList)) {
				throw new JSQLParserException("Only IN with a list of values can be run: " + in);
			}
			List<Object> values = new ArrayList<Object>();
			// Every list element must be a literal that toValue accepts, so a column in the list
			// throws.
			for (Object value : (ExpressionList) in.getRightExpression()) {
				values.add(toValue((Expression) value));
			}
			return new Criteria(toColumn(in.getLeftExpression()), values.toArray(), in.isNot() ? 9 : 8);
		}
		if (expression instanceof IsNullExpression) {
			IsNullExpression isNull = (IsNullExpression) expression;
			// The value is null, and the comparator is chosen by IS NULL versus IS NOT NULL.
			return new Criteria(toColumn(isNull.getLeftExpression()), null, isNull.isNot() ? 1 : 0);
		}
		if (expression instanceof Between) {
			Between between = (Between) expression;
			// Both bounds must be literals, and they are passed as a two-element array with the
			// start first.
			Object[] range = { toValue(between.getBetweenExpressionStart()), toValue(between.getBetweenExpressionEnd()) };
			return new Criteria(toColumn(between.getLeftExpression()), range, between.isNot() ? 15 : 14);
		}
		// AND and OR expressions are also binary expressions in JSQLParser, so they must be
		// handled above this branch. Other binary operators, such as arithmetic, fall to the final
		// else and throw.
		if (expression instanceof BinaryExpression) {
			BinaryExpression binary = (BinaryExpression) expression;
			int comparator;
			if (expression instanceof EqualsTo) {
				comparator = 0;
			} else if (expression instanceof NotEqualsTo) {
				comparator = 1;
			} else if (expression instanceof GreaterThanEquals) {
				comparator = 4;
			} else if (expression instanceof GreaterThan) {
				comparator = 5;
			} else if (expression instanceof MinorThanEquals) {
				comparator = 6;
			} else if (expression instanceof MinorThan) {
				comparator = 7;
			} else {
				throw new JSQLParserException("The operator " + binary.getStringExpression() + " cannot be run");
			}
			// The right side must be a literal, so a column comparison such as a.x = b.y in WHERE
			// is refused by toValue.
			return new Criteria(toColumn(binary.getLeftExpression()), toValue(binary.getRightExpression()), comparator);
		}
		throw new JSQLParserException("The condition cannot be run: " + expression);
	}

	private static Object toValue(Expression expression) throws JSQLParserException {
		expression = unwrap(expression);
		if (expression instanceof StringValue) {
			return ((StringValue) expression).getValue();
		}
		if (expression instanceof LongValue) {
			// Integer literals are boxed as Long, whatever the width of the column.
			return Long.valueOf(((LongValue) expression).getValue());
		}
		if (expression instanceof DoubleValue) {
			return Double.valueOf(((DoubleValue) expression).getValue());
		}
		if (expression instanceof NullValue) {
			return null;
		}
		// An unquoted true or false reaches this point as a Column node. Boolean.valueOf ignores
		// case, so TRUE gives Boolean.TRUE.
		if (expression instanceof net.sf.jsqlparser.schema.Column) {
			String name = ((net.sf.jsqlparser.schema.Column) expression).getColumnName();
			if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false")) {
				return Boolean.valueOf(name);
			}
		}
		// Any other column, function call or expression lands here, for example a date literal or
		// NOW().
		throw new JSQLParserException("A value was expected: " + expression);
	}
}
