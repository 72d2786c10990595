/*
 * Stand-in for the vendor's persistence library: the rows of a query run through RelationalAPI,
 * read forward. Columns are found by index (from 1) or by name in any letter case (a name that the
 * query does not select has no value); values come in the Java type of the column (BIGINT Long,
 * INTEGER Integer, BOOLEAN Boolean, text String).
 */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class DataSet implements AutoCloseable {

	private final Statement statement;
	private final ResultSet resultSet;
	private final List<String> columnNames;

	/** columnNames: the result's column names as the code spells them, or null to take the database's. */
	public DataSet(Statement statement, ResultSet resultSet, List<String> columnNames) {
		this.statement = statement;
		this.resultSet = resultSet;
		this.columnNames = columnNames;
	}

	public boolean next() throws SQLException {
		return resultSet != null && resultSet.next();
	}

	public Object getValue(int index) throws SQLException {
		return normalize(resultSet.getObject(index));
	}

	/** The value of the named column; null for a column that the query does not select. */
	public Object getValue(String columnName) throws SQLException {
		int index;
		try {
			index = findColumn(columnName);
		} catch (SQLException e) {
			return null;
		}
		return getValue(index);
	}

	public String getAsString(String columnName) throws SQLException {
		Object v = getValue(columnName);
		return v == null ? null : v.toString();
	}

	public String getString(String columnName) throws SQLException {
		return getAsString(columnName);
	}

	public Long getAsLong(String columnName) throws SQLException {
		Object v = getValue(columnName);
		if (v == null || v instanceof Long) {
			return (Long) v;
		}
		return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
	}

	public Boolean getAsBoolean(String columnName) throws SQLException {
		Object v = getValue(columnName);
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		return v instanceof Number ? Boolean.valueOf(((Number) v).intValue() != 0) : Boolean.valueOf(v.toString().trim());
	}

	public int getColumnCount() throws SQLException {
		return resultSet.getMetaData().getColumnCount();
	}

	/** The name of a result column (from 1), in the code's spelling where the query gives it. */
	public String getColumnName(int index) throws SQLException {
		if (columnNames != null && index <= columnNames.size()) {
			return columnNames.get(index - 1);
		}
		ResultSetMetaData md = resultSet.getMetaData();
		return md.getColumnLabel(index);
	}

	@Override
	public void close() throws SQLException {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} finally {
			statement.close();
		}
	}

	private int findColumn(String columnName) throws SQLException {
		if (columnNames != null) {
			for (int i = 0; i < columnNames.size(); i++) {
				if (columnNames.get(i).equalsIgnoreCase(columnName)) {
					return i + 1;
				}
			}
		}
		return resultSet.findColumn(columnName);
	}

	private static Object normalize(Object v) {
		if (v instanceof Short) {
			return Integer.valueOf(((Short) v).intValue());
		}
		return v;
	}
}
