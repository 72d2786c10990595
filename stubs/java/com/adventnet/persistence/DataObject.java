/*
 * Stand-in for the vendor's persistence library: rows of one or more tables held in memory, as a
 * select gave them or as the code adds them. Tables and columns are matched in any letter case.
 * It remembers what was added, changed and deleted, which Persistence.add / update then write.
 * getRows(table, criteria) and the other criteria look-ups evaluate the Criteria on the rows here;
 * a condition on a column of another table of the select holds for a row when it holds for a row
 * of that table that the join read together with it.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class DataObject implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** lower-case table name -> rows, in the order the tables came */
	private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	/** rows to delete from the database */
	private ArrayList<Row> deleted = new ArrayList<Row>();

	protected DataObject() {
	}

	public void addRow(Row row) throws DataAccessException {
		rows(row.getTableName(), true).add(row);
	}

	/** Marks a row as changed: a row of this object, or a row with the key of one. */
	public void updateRow(Row row) throws DataAccessException {
		List<Row> rows = rows(row.getTableName(), true);
		if (containsSame(rows, row)) {
			return;
		}
		Row held = findRow(row);
		if (held != null) {
			for (String column : row.getColumns()) {
				if (row.get(column) != null) {
					held.set(column, row.get(column));
				}
			}
			return;
		}
		row.markToUpdate();
		rows.add(row);
	}

	public void deleteRow(Row row) throws DataAccessException {
		List<Row> rows = rows(row.getTableName(), false);
		Row held = null;
		if (rows != null) {
			for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
				Row r = it.next();
				if (r == row) {
					held = r;
					it.remove();
					break;
				}
			}
			if (held == null) {
				held = findRow(row);
				if (held != null) {
					rows.remove(held);
				}
			}
		}
		if (held == null) {
			held = row;
			if (!held.isSaved()) {
				held.markToUpdate();
			}
		}
		if (held.isSaved()) {
			deleted.add(held);
		}
	}

	public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
		for (Row row : matching(tableName, criteria)) {
			deleteRow(row);
		}
	}

	public Iterator<Row> getRows(String tableName) throws DataAccessException {
		return matching(tableName, null).iterator();
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
		return matching(tableName, criteria).iterator();
	}

	public Stream<Row> getRowsAsStream(String tableName) throws DataAccessException {
		return matching(tableName, null).stream();
	}

	/** The first row of the table, or null. */
	public Row getRow(String tableName) throws DataAccessException {
		return first(matching(tableName, null));
	}

	public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
		return first(matching(tableName, criteria));
	}

	public Row getRow(String tableName, Row condition) throws DataAccessException {
		return first(matching(tableName, condition));
	}

	public Row getFirstRow(String tableName) throws DataAccessException {
		return getRow(tableName);
	}

	public Row getLastRow(String tableName) throws DataAccessException {
		List<Row> rows = matching(tableName, null);
		return rows.isEmpty() ? null : rows.get(rows.size() - 1);
	}

	/** The value of the column in the first row of the table, or null. */
	public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
		Row row = getRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	public Object get(String tableName, String columnName) throws DataAccessException {
		return getFirstValue(tableName, columnName);
	}

	/** The number of rows of the table, -1 when the object holds no such table. */
	public int size(String tableName) {
		List<Row> rows = tables.get(key(tableName));
		return rows == null ? -1 : rows.size();
	}

	public boolean isEmpty() {
		for (List<Row> rows : tables.values()) {
			if (!rows.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean containsTable(String tableName) {
		List<Row> rows = tables.get(key(tableName));
		return rows != null && !rows.isEmpty();
	}

	/** The tables that have rows, in the code's spelling. */
	public List<String> getTableNames() {
		List<String> names = new ArrayList<String>();
		for (List<Row> rows : tables.values()) {
			if (!rows.isEmpty()) {
				names.add(rows.get(0).getTableName());
			}
		}
		return names;
	}

	/** The row of this object with the same primary key (or, with no key, the same values). */
	public Row findRow(Row row) throws DataAccessException {
		List<Row> rows = rows(row.getTableName(), false);
		if (rows == null) {
			return null;
		}
		if (containsSame(rows, row)) {
			return row;
		}
		List<String> key = keyColumns(row);
		for (Row r : rows) {
			if (key != null ? sameValues(r, row, key) : sameValues(r, row, row.getColumns())) {
				return r;
			}
		}
		return null;
	}

	public void sortRows(String tableName, SortColumn... sortColumns) throws DataAccessException {
		List<Row> rows = rows(tableName, false);
		if (rows == null) {
			return;
		}
		Comparator<Row> order = null;
		for (final SortColumn s : sortColumns) {
			final String column = s.getColumn().getColumnName();
			Comparator<Row> c = new Comparator<Row>() {
				@Override
				public int compare(Row a, Row b) {
					Object x = a.get(column);
					Object y = b.get(column);
					if (x == null || y == null) {
						return x == null ? (y == null ? 0 : -1) : 1;
					}
					return compareValues(x, y, true);
				}
			};
			if (!s.isAscending()) {
				c = Collections.reverseOrder(c);
			}
			order = order == null ? c : order.thenComparing(c);
		}
		if (order != null) {
			Collections.sort(rows, order);
		}
	}

	/** A new object with the rows of the table that the criteria holds for. */
	public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
		DataObject d = new WritableDataObject();
		for (Row row : matching(tableName, criteria)) {
			d.rows(row.getTableName(), true).add(row);
		}
		return d;
	}

	/** Takes in the rows (and deletions) of another object; a row held already is not taken twice. */
	public void merge(DataObject other) throws DataAccessException {
		for (List<Row> rows : other.tables.values()) {
			for (Row row : rows) {
				if (findRow(row) == null) {
					rows(row.getTableName(), true).add(row);
				}
			}
		}
		deleted.addAll(other.deleted);
	}

	/** Takes in every row (and deletion) of another object. */
	public void append(DataObject other) throws DataAccessException {
		for (List<Row> rows : other.tables.values()) {
			for (Row row : rows) {
				rows(row.getTableName(), true).add(row);
			}
		}
		deleted.addAll(other.deleted);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			DataObject d = (DataObject) super.clone();
			d.tables = new LinkedHashMap<String, List<Row>>();
			for (java.util.Map.Entry<String, List<Row>> e : tables.entrySet()) {
				List<Row> copy = new ArrayList<Row>();
				for (Row r : e.getValue()) {
					copy.add((Row) r.clone());
				}
				d.tables.put(e.getKey(), copy);
			}
			d.deleted = (ArrayList<Row>) deleted.clone();
			return d;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("DataObject[");
		for (List<Row> rows : tables.values()) {
			for (Row r : rows) {
				sb.append("\n  ").append(r);
			}
		}
		return sb.append(deleted.isEmpty() ? "" : "\n  deleted: " + deleted).append("]").toString();
	}

	// ---- for the layer ----

	/** Every row, table by table. */
	List<Row> allRows() {
		List<Row> all = new ArrayList<Row>();
		for (List<Row> rows : tables.values()) {
			all.addAll(rows);
		}
		return all;
	}

	List<Row> deletedRows() {
		return deleted;
	}

	/** A row read from the database. */
	void addLoaded(Row row) {
		row.markSaved();
		rows(row.getTableName(), true).add(row);
	}

	private List<Row> rows(String tableName, boolean create) {
		String k = key(tableName);
		List<Row> rows = tables.get(k);
		if (rows == null && create) {
			rows = new ArrayList<Row>();
			tables.put(k, rows);
		}
		return rows;
	}

	private List<Row> matching(String tableName, Object condition) {
		List<Row> rows = tables.get(key(tableName));
		List<Row> result = new ArrayList<Row>();
		if (rows == null) {
			return result;
		}
		// a row of another table of the join: the rows of this table read together with it
		List<Row> joined = condition instanceof Row && !tableName.equalsIgnoreCase(((Row) condition).getTableName()) ? ((Row) condition).joined(tableName) : null;
		for (Row r : rows) {
			if (joined != null ? containsSame(joined, r) : condition == null || (condition instanceof Criteria ? holds((Criteria) condition, r) : sameSetValues((Row) condition, r))) {
				result.add(r);
			}
		}
		return result;
	}

	private static Row first(List<Row> rows) {
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static String key(String tableName) {
		return tableName.toLowerCase(Locale.ROOT);
	}

	private static boolean containsSame(List<Row> rows, Row row) {
		for (Row r : rows) {
			if (r == row) {
				return true;
			}
		}
		return false;
	}

	private static List<String> keyColumns(Row row) {
		TableDefinition def = row.getDefinition();
		PrimaryKeyDefinition pk = def == null ? null : def.getPrimaryKey();
		if (pk == null) {
			return null;
		}
		for (String c : pk.getColumnList()) {
			if (row.get(c) == null || row.get(c) instanceof UniqueValueHolder) {
				return null;
			}
		}
		return pk.getColumnList();
	}

	private static boolean sameValues(Row a, Row b, List<String> columns) {
		for (String c : columns) {
			Object x = a.get(c);
			Object y = b.get(c);
			if (x == null ? y != null : !equal(x, y, true)) {
				return false;
			}
		}
		return true;
	}

	private static boolean sameSetValues(Row condition, Row row) {
		for (String c : condition.getColumns()) {
			Object v = condition.get(c);
			if (v != null && !(v instanceof UniqueValueHolder) && !equal(row.get(c), v, true)) {
				return false;
			}
		}
		return true;
	}

	// ---- Criteria in memory, with the meaning SQLGenerator gives it in the database ----

	static boolean holds(Criteria c, Row row) {
		boolean result;
		if (c.getOperator() != null) {
			result = "AND".equals(c.getOperator()) ? holds(c.getLeftCriteria(), row) && holds(c.getRightCriteria(), row)
					: holds(c.getLeftCriteria(), row) || holds(c.getRightCriteria(), row);
		} else {
			String table = c.getColumn() == null ? null : c.getColumn().getTableAlias();
			List<Row> joined = table == null || table.equalsIgnoreCase(row.getTableName()) ? null : row.joined(table);
			if (joined == null) {
				result = condition(c, row);
			} else {
				result = false;
				for (Row other : joined) {
					result |= condition(c, other);
				}
			}
		}
		return c.isNegate() ? !result : result;
	}

	private static boolean condition(Criteria c, Row row) {
		Object actual = plain(row.get(c.getColumn().getColumnName()));
		Object v = c.getValue();
		int cmp = c.getComparator();
		boolean cs = c.isCaseSensitive();
		if (v instanceof Column) {
			if (v instanceof com.adventnet.ds.query.DerivedColumn) {
				throw new IllegalArgumentException("A sub-query criteria cannot be evaluated in memory: " + c);
			}
			v = plain(row.get(((Column) v).getColumnName()));
			if (v == null) {
				return false;
			}
		}
		if (v == null) {
			boolean negative = cmp == QueryConstants.NOT_EQUAL || cmp == QueryConstants.NOT_IN || cmp == QueryConstants.NOT_LIKE;
			return negative ? actual != null : actual == null;
		}
		if (actual == null) {
			return false;
		}
		if ((cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL) && (v instanceof Collection || v.getClass().isArray())) {
			cmp = cmp == QueryConstants.EQUAL ? QueryConstants.IN : QueryConstants.NOT_IN;
		}
		switch (cmp) {
		case QueryConstants.EQUAL:
			return equal(actual, v, cs);
		case QueryConstants.NOT_EQUAL:
			return !equal(actual, v, cs);
		case QueryConstants.LIKE:
		case QueryConstants.NOT_LIKE:
		case QueryConstants.STARTS_WITH:
		case QueryConstants.ENDS_WITH:
		case QueryConstants.CONTAINS:
			boolean like = likePattern(v.toString(), cmp, cs).matcher(actual.toString()).matches();
			return cmp == QueryConstants.NOT_LIKE ? !like : like;
		case QueryConstants.GREATER_EQUAL:
			return compareValues(actual, v, cs) >= 0;
		case QueryConstants.GREATER_THAN:
			return compareValues(actual, v, cs) > 0;
		case QueryConstants.LESS_EQUAL:
			return compareValues(actual, v, cs) <= 0;
		case QueryConstants.LESS_THAN:
			return compareValues(actual, v, cs) < 0;
		case QueryConstants.IN:
		case QueryConstants.NOT_IN:
			boolean in = false;
			for (Object o : values(v)) {
				in |= o != null && equal(actual, o, cs);
			}
			return cmp == QueryConstants.IN ? in : !in;
		case QueryConstants.BETWEEN:
		case QueryConstants.NOT_BETWEEN:
			List<Object> b = values(v);
			boolean between = compareValues(actual, b.get(0), cs) >= 0 && compareValues(actual, b.get(1), cs) <= 0;
			return cmp == QueryConstants.BETWEEN ? between : !between;
		default:
			throw new IllegalArgumentException("Unknown comparator " + cmp);
		}
	}

	private static Object plain(Object v) {
		return v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
	}

	private static List<Object> values(Object v) {
		List<Object> list = new ArrayList<Object>();
		if (v instanceof Collection) {
			list.addAll((Collection<?>) v);
		} else if (v.getClass().isArray()) {
			for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
				list.add(java.lang.reflect.Array.get(v, i));
			}
		} else {
			list.add(v);
		}
		return list;
	}

	static boolean equal(Object a, Object b, boolean caseSensitive) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == b;
		}
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
			return x.compareTo(y) == 0;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return a.toString().equalsIgnoreCase(b.toString());
		}
		return caseSensitive ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
	}

	static int compareValues(Object a, Object b, boolean caseSensitive) {
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
			return x.compareTo(y);
		}
		return caseSensitive ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
	}

	private static BigDecimal number(Object o) {
		if (o instanceof Number) {
			return new BigDecimal(o.toString());
		}
		try {
			return new BigDecimal(o.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Pattern likePattern(String v, int cmp, boolean caseSensitive) {
		StringBuilder p = new StringBuilder();
		boolean wildcards = cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE;
		if (cmp == QueryConstants.ENDS_WITH || cmp == QueryConstants.CONTAINS) {
			p.append(".*");
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < v.length(); i++) {
			char ch = v.charAt(i);
			if (wildcards && ch == '\\' && i + 1 < v.length()) {
				text.append(v.charAt(++i));
			} else if (wildcards && ch == '*') {
				p.append(Pattern.quote(text.toString())).append(".*");
				text.setLength(0);
			} else {
				text.append(ch);
			}
		}
		p.append(Pattern.quote(text.toString()));
		if (cmp == QueryConstants.STARTS_WITH || cmp == QueryConstants.CONTAINS) {
			p.append(".*");
		}
		return Pattern.compile(p.toString(), Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
	}
}
